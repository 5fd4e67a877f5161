/*
 * Holds the protocol's string arguments as a stack; each operation that reads or removes elements
 * first checks the size and throws XExecutionError when too few are present.
 */
package com.velriro.maven;

import java.util.Stack;

class KArgumentStack
{
	public int size()
	{
		return d_stack.size();
	}

	public void push(String element)
	{
		d_stack.push(element);
	}

	public String pop() throws XExecutionError
	{
		assertSize(1);
		return d_stack.pop();
	}

	public boolean empty()
	{
		return d_stack.empty();
	}

	public void print() throws XExecutionError
	{
		assertSize(1);
		KOutput.printLine(d_stack.peek());
	}

	public void dup() throws XExecutionError
	{
		assertSize(1);
		d_stack.push(d_stack.peek());
	}

	public void swap() throws XExecutionError
	{
		assertSize(2);
		int size = d_stack.size();

		String top = d_stack.elementAt(size-1);
		String second = d_stack.elementAt(size-2);

		d_stack.set(size-1, second);
		d_stack.set(size-2, top);
	}

	/**
	 * Pops a count n and moves the new top down to n-th from the top: [a,b,c,d] with 3 gives
	 * [a,d,b,c]. A count above the remaining size changes nothing; with exactly two elements even
	 * the count stays.
	 */
	public void moveTo() throws XExecutionError
	{
		assertSize(2);
		int size = d_stack.size();
		if (size > 2)
		{
			String shiftString = d_stack.pop();

			String top = d_stack.elementAt(size-2);
			int shiftPos = size-1 - Integer.parseInt(shiftString);
			if (shiftPos >= 0)
			{
				d_stack.insertElementAt(top, shiftPos);
				d_stack.pop();
			}
		}
	}

	/**
	 * Inverse of moveTo: pops n and lifts the n-th element from the top to the top, so [a,b,c,d]
	 * with 3 gives [a,c,d,b].
	 */
	public void moveFrom() throws XExecutionError
	{
		assertSize(2);
		int size = d_stack.size();
		if (size > 2)
		{
			String shiftString = d_stack.pop();
			int shiftPos = size-1 - Integer.parseInt(shiftString);

			if (shiftPos >= 0)
			{
				String valNew = d_stack.elementAt(shiftPos);
				d_stack.removeElementAt(shiftPos);
				d_stack.push(valNew);
			}
		}
	}

	public void assertSize(int minsize) throws XExecutionError
	{
		if (d_stack.size() < minsize)
		{
			throw new XExecutionError("Stack does not have enough elements.");
		}
	}

	private final Stack<String> d_stack = new Stack<String>();
}
