/*
 * Runs a line-based command protocol over standard input, keeping a stack of string arguments
 * between lines. A trimmed line wrapped in angle brackets is looked up as a command name; any
 * other line is pushed onto the stack and answered with <OK>. Each command pops its arguments,
 * last pushed first, and most act on a repository browser held by name in the shared execution
 * context. Replies go through KOutput: <OK> on success, an <ERROR name: ...> line on failure,
 * where name is the browser named by the last command or none. The loop ends on end of input, a
 * read error or the exit command, which sets the context's exit flag.
 */
package com.velriro.maven;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Handlers are registered in the constructor, so a new executor accepts every command at once; the
 * context is shared with the browsers it creates.
 */
public class KCommandExecutor
{
	public KCommandExecutor(KExecutionContext context)
	{
		d_context = context;
		registerCommands();
	}

	/**
	 * Reads until end of input. For example the line "<dumpGroups>" (length 12) runs command
	 * dumpGroups, while "<>" is too short to be a command and is pushed as an argument, as is "
	 * foo " after trimming to "foo". The exit flag is checked only after a command, so pushing
	 * arguments never ends the loop.
	 */
	public void runExecutionLoop(String[] args)
	{
	    BufferedReader infile = new BufferedReader(new InputStreamReader(System.in));

	    boolean bDone = false;
	    while (!bDone)
	    {
	        try
	        {
	            String commandLine = infile.readLine();
	            if (commandLine != null)
	            {
		            commandLine = commandLine.trim();
		            int commandLineSize = commandLine.length();
		            if (commandLineSize > 2 && commandLine.charAt(0) == '<' && commandLine.charAt(commandLineSize-1) == '>')
		            {
		            	execute(commandLine.substring(1, commandLineSize-1));

		                if (d_context.d_bExit)
		                    bDone = true;
		            }
		            else
		            {
			            d_argumentStack.push(commandLine);
				        KOutput.printLine("<OK>");
		            }
	            }
	            else
	            {
		            bDone = true;
	            }
	        }
	        catch (IOException exc)
	        {
		        // A read failure ends the loop after one error line, whose browser part is the
		        // literal any.
		        KOutput.printLine("<ERROR any: Main loop exception>");
	            bDone = true;
	        }
	    }
	}

	/**
	 * Resets the browser name and raises the shared exit flag; the loop stops after execute prints
	 * <OK>.
	 */
	private void cmdExit()
	{
		d_lastBrowserName = "none";
		d_context.d_bExit = true;
	}

	/**
	 * Expects four arguments pushed in the order URL, repository name, repository id, browser
	 * name, since they pop in reverse. All four are consumed even when a browser of that name
	 * already exists; that case keeps the old browser unchanged and still replies <OK>.
	 */
	private void cmdCreateRepositoryBrowser() throws Exception
	{
		d_argumentStack.assertSize(4);
		// Set before the browser is built, so an exception from its constructor is reported under
		// the new name.
		d_lastBrowserName = d_argumentStack.pop();
		String repoId = d_argumentStack.pop();
		String repoName = d_argumentStack.pop();
		String repoURL = d_argumentStack.pop();

		if (!d_context.d_name2browser.containsKey(d_lastBrowserName))
		{
			// The URL goes to the browser's URL slot, and the repository name is its cache folder
			// (relative to the working directory), under which cache/ and index/ are made.
			KRepositoryBrowser browser = new KRepositoryBrowser(d_lastBrowserName, repoId, repoURL, repoName, d_context);
			d_context.d_name2browser.put(d_lastBrowserName, browser);
		}
	}

	/**
	 * Prints one line per browser as browser id, repository id and URL separated by commas, in the
	 * HashMap's unspecified order; the whole listing goes out as one printLine call, before the
	 * <OK> from execute. With no browsers an empty string is printed.
	 */
	private void cmdDumpRepositoryBrowsers()
	{
		d_lastBrowserName = "none";
		StringBuilder sb = new StringBuilder();
		Collection<KRepositoryBrowser> values = d_context.d_name2browser.values();
		for (Iterator<KRepositoryBrowser> i = values.iterator(); i.hasNext(); )
		{
			KRepositoryBrowser browser = i.next();
			sb.append(browser.getBrowserId());
			sb.append(",");
			sb.append(browser.getRepositoryId());
			sb.append(",");
			sb.append(browser.getRepositoryURL());
			sb.append("\n");
		}
		KOutput.printLine(sb.toString());
	}

	/**
	 * The start, full-start, end and force-end index commands share this shape: pop one browser
	 * name, look it up, delegate to it. An unknown name throws XExecutionError, which execute
	 * turns into an error reply naming that browser; the name is popped either way.
	 */
	private void cmdStartUpdatingIndex() throws Exception
	{
		d_argumentStack.assertSize(1);
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.startUpdatingIndex();
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	private void cmdStartFullUpdatingIndex() throws Exception
	{
		d_argumentStack.assertSize(1);
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.startFullUpdatingIndex();
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	private void cmdEndUpdatingIndex() throws Exception
	{
		d_argumentStack.assertSize(1);
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.endUpdatingIndex();
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	private void cmdForceEndUpdatingIndex() throws Exception
	{
		d_argumentStack.assertSize(1);
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.forceEndUpdatingIndex();
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	private void cmdDumpGroups() throws Exception
	{
		d_argumentStack.assertSize(1);
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.dumpGroups();
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	/**
	 * Push order is browser name, then group id; the group id is popped first. Both are consumed
	 * even if the browser is unknown.
	 */
	private void cmdDumpGroupArtifacts() throws Exception
	{
		d_argumentStack.assertSize(2);
		String groupId = d_argumentStack.pop();
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.dumpGroupArtifacts(groupId);
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	/**
	 * Push order: browser name, group id, artifact id.
	 */
	private void cmdDumpArtifactVersions() throws Exception
	{
		d_argumentStack.assertSize(3);
		String artifactId = d_argumentStack.pop();
		String groupId = d_argumentStack.pop();
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.dumpArtifactVersions(groupId, artifactId);
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	/**
	 * Push order: browser name, group id, artifact id, version; dumpArtifactDescription takes the
	 * same four.
	 */
	private void cmdDumpArtifactClassifiers() throws Exception
	{
		d_argumentStack.assertSize(4);
		String version = d_argumentStack.pop();
		String artifactId = d_argumentStack.pop();
		String groupId = d_argumentStack.pop();
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.dumpArtifactClassifiers(groupId, artifactId, version);
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	private void cmdDumpArtifactDescription() throws Exception
	{
		d_argumentStack.assertSize(4);
		String version = d_argumentStack.pop();
		String artifactId = d_argumentStack.pop();
		String groupId = d_argumentStack.pop();
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.dumpArtifactDescription(groupId, artifactId, version);
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	/**
	 * Five arguments, pushed as browser name, group id, artifact id, version, classifier. With
	 * fewer than five on the stack assertSize throws before anything is popped, so the stack is
	 * left intact.
	 */
	private void cmdDumpArtifactPackaging() throws Exception
	{
		d_argumentStack.assertSize(5);
		String classifier = d_argumentStack.pop();
		String version = d_argumentStack.pop();
		String artifactId = d_argumentStack.pop();
		String groupId = d_argumentStack.pop();
		d_lastBrowserName = d_argumentStack.pop();
		KRepositoryBrowser browser = d_context.d_name2browser.get(d_lastBrowserName);
		if (browser != null)
			browser.dumpArtifactPackaging(groupId, artifactId, version, classifier);
		else
			throw new XExecutionError("No such browser: " + d_lastBrowserName);
	}

	/**
	 * The stack commands clear the browser name so their errors report none, then delegate to
	 * KArgumentStack, whose size checks throw XExecutionError.
	 */
	private void cmdStackDup() throws Exception
	{
		d_lastBrowserName = "none";
		d_argumentStack.dup();
	}

	private void cmdStackPop() throws Exception
	{
		d_lastBrowserName = "none";
		d_argumentStack.pop();
	}

	private void cmdStackPrint() throws Exception
	{
		d_lastBrowserName = "none";
		d_argumentStack.print();
	}

	private void cmdStackSwap() throws Exception
	{
		d_lastBrowserName = "none";
		d_argumentStack.swap();
	}

	private void cmdStackMoveTo() throws Exception
	{
		d_lastBrowserName = "none";
		d_argumentStack.moveTo();
	}

	private void cmdStackMoveFrom() throws Exception
	{
		d_lastBrowserName = "none";
		d_argumentStack.moveFrom();
	}

	/**
	 * Any exception a handler throws, checked or unchecked, is caught by execute and becomes an
	 * error reply rather than ending the loop.
	 */
	public interface ICommandHandler
	{
		public void executeCommand() throws Exception;
	}

	/**
	 * Maps each protocol command name to its handler; names are case-sensitive keys, and
	 * registering a name twice would keep only the later handler.
	 */
	private void registerCommands()
	{
		registerCommand("createRepositoryBrowser", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdCreateRepositoryBrowser();
			}
		});

		registerCommand("dumpRepositoryBrowsers", new ICommandHandler()
		{
			public void executeCommand() throws Exception
			{
				cmdDumpRepositoryBrowsers();
			}
		});

		registerCommand("startUpdatingIndex", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdStartUpdatingIndex();
			}
		});

		registerCommand("startFullUpdatingIndex", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdStartFullUpdatingIndex();
			}
		});

		registerCommand("endUpdatingIndex", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdEndUpdatingIndex();
			}
		});

		registerCommand("forceEndUpdatingIndex", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdForceEndUpdatingIndex();
			}
		});

		registerCommand("dumpGroups", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdDumpGroups();
			}
		});

		registerCommand("dumpGroupArtifacts", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdDumpGroupArtifacts();
			}
		});

		registerCommand("dumpArtifactVersions", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdDumpArtifactVersions();
			}
		});

		registerCommand("dumpArtifactDescription", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdDumpArtifactDescription();
			}
		});

		registerCommand("dumpArtifactClassifiers", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdDumpArtifactClassifiers();
			}
		});

		registerCommand("dumpArtifactPackaging", new ICommandHandler()
		{
			public void executeCommand() throws Exception 
			{
				cmdDumpArtifactPackaging();
			}
		});

		registerCommand("dup", new ICommandHandler()
		{
			public void executeCommand() throws Exception
			{
				cmdStackDup();
			}
		});

		registerCommand("exit", new ICommandHandler()
		{
			public void executeCommand() throws Exception
			{
				cmdExit();
			}
		});

		registerCommand("pop", new ICommandHandler()
		{
			public void executeCommand() throws Exception
			{
				cmdStackPop();
			}
		});

		registerCommand("print", new ICommandHandler()
		{
			public void executeCommand() throws Exception
			{
				cmdStackPrint();
			}
		});

		registerCommand("swap", new ICommandHandler()
		{
			public void executeCommand() throws Exception
			{
				cmdStackSwap();
			}
		});

		registerCommand("moveTo", new ICommandHandler()
		{
			public void executeCommand() throws Exception
			{
				cmdStackMoveTo();
			}
		});

		registerCommand("moveFrom", new ICommandHandler()
		{
			public void executeCommand() throws Exception
			{
				cmdStackMoveFrom();
			}
		});
	}

	/**
	 * On success prints <OK>; on an exception prints the exception's toString, then an <ERROR
	 * browser: Exception in command: name> line. An unknown command does not reset the browser
	 * name first, so its error carries the name left by the previous command, e.g. <ERROR repo1:
	 * Command not found: foo> after a dumpGroups on repo1.
	 */
	private void execute(String commandName)
	{
		ICommandHandler command = d_name2command.get(commandName);
		if (command != null)
		{
			try
			{
				command.executeCommand();
				KOutput.printLine("<OK>");
			}
			catch (Exception e)
			{
				KOutput.printLine(e.toString());

				StringBuilder sb = new StringBuilder(256);
				sb.append("<ERROR ");
				sb.append(d_lastBrowserName);
				sb.append(": Exception in command: ");
				sb.append(commandName);
				sb.append(">");
		        KOutput.printLine(sb.toString());
			}
		}
		else
		{
	        KOutput.printLine("<ERROR " + d_lastBrowserName + ": Command not found: " + commandName + ">");
		}
	}

	private void registerCommand(String commandName, ICommandHandler command)
	{
		d_name2command.put(commandName, command);
	}

	private Map<String, ICommandHandler> d_name2command = new HashMap<String, ICommandHandler>();
	private final KExecutionContext d_context;
	/**
	 * Persists across commands; arguments a command does not pop stay for later commands.
	 */
	private final KArgumentStack d_argumentStack = new KArgumentStack();
	/**
	 * Browser named by the most recent command, used only in error replies; starts as none and is
	 * reset to none by the stack, exit and listing commands.
	 */
	private String d_lastBrowserName = "none";
}
