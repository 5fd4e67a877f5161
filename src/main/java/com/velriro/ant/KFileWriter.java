/*
 * Writes the XML text of an Ant project file through a PrintWriter opened on the named file.
 * Callers move an indentation level up and down around nested elements and write attributes and
 * text. Attribute values have the five XML special characters replaced by entities, while element
 * text that contains any of them is wrapped whole in a CDATA section. finalize appends the closing
 * project tag, then flushes and closes, so all other output must come before it.
 */
package com.velriro.ant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class KFileWriter extends PrintWriter
{
	/**
	 * FileOutputStream creates the file or truncates an existing one.
	 */
	public KFileWriter(String fileName) throws FileNotFoundException, IOException
	{
		super(new FileOutputStream(new File(fileName)));

		d_indentLevel = 0;
	}

	public void increaseIndentLevel()
	{
		++d_indentLevel;
	}

	public void decreaseIndentLevel()
	{
		--d_indentLevel;
	}

	/**
	 * Writes name="value" followed by a space, with the value escaped. Example: a<b becomes
	 * name="a&lt;b" .
	 */
	public void writeProperty(String name, String value)
	{
		try
		{
			writeText(name);
			writeText("=\"");
			writeText(escapeEntities(value));
			writeText("\" ");
		}

		catch (Exception e)
		{
		}
	}

	/**
	 * Writes four spaces per level, so level 2 gives eight spaces.
	 */
	public void writeIndent()
	{
		try
		{
			for (int i = 0; i != d_indentLevel; ++i)
			{
				writeText(d_indentText);
			}
		}

		catch (Exception e)
		{
		}
	}

	public void writeText(String text) throws IOException
	{
        print(text);
	}

	/**
	 * Example: "a<b" is written as <![CDATA[a<b]]> followed by a newline, while "ab" is written
	 * unchanged with no newline.
	 */
	public void writeNodeData(String text) throws IOException
	{
		if (!d_entityEscaper.needsEscaping(text))
		{
			writeText(text);
		}

		else
		{
			writeText("<![CDATA[");
			writeText(text);
			writeText("]]>\n");
		}		
	}

	/**
	 * Exceptions while writing or closing are discarded.
	 */
	public void finalize()
	{
		try
		{
			writeText("</project>\n");
			flush();
			close();
		}

		catch (Exception e)
		{
		}
	}

	private static class KEntityEscaper
	{
		public KEntityEscaper()
		{
			d_translationTable.put("&", "&amp;");
			d_translationTable.put("'", "&apos;");
			d_translationTable.put("<", "&lt;");
			d_translationTable.put(">", "&gt;");
			d_translationTable.put("\"", "&quot;");
		}

		/**
		 * Each match is replaced by its table entry through appendReplacement. None of the entries
		 * contains '$' or '\', so they are inserted literally. Example: 'x & "y"' becomes x &amp;
		 * &quot;y&quot;.
		 */
		public String escape(String text)
		{
			Matcher matcher = d_pattern.matcher(text);			
			StringBuffer sb = new StringBuffer();
			
			while (matcher.find())
			{
				String sub = matcher.group(0);
				String replacement = d_translationTable.get(sub);

				matcher.appendReplacement(sb, replacement);	
			}
			
			matcher.appendTail(sb);
			
			return sb.toString();
		}
		
		public boolean needsEscaping(String text)
		{
			Matcher matcher = d_pattern.matcher(text);
			return matcher.find();
		}

		final Map<String, String> d_translationTable = new HashMap<String, String>();
		/**
		 * Matches exactly the five single characters that are keys of d_translationTable, so every
		 * match has a replacement.
		 */
		final Pattern d_pattern = Pattern.compile("\\x22|" + "\\x26|" + "\\x27|" + "\\x3c|" + "\\x3e");		
	}

	private String escapeEntities(String text)
	{
		return d_entityEscaper.escape(text);
	}

	private int d_indentLevel;
	private final String d_indentText = "    ";
	private final KEntityEscaper d_entityEscaper = new KEntityEscaper();
}
