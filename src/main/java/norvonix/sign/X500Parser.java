/*
 * Splits the string form of an X.500 principal into type/value pairs so callers can pick out the
 * common name.
 */
package norvonix.sign;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class X500Parser
{

	private X500Principal x500Principal;

	private List<Entry> entries;

	final class Entry
	{

		public String type;

		public String value;

		public Entry(String type, String value)
		{
			this.type = type;
			this.value = value;
		}

	}

	public X500Parser(X500Principal x500Principal)
	{
		this.x500Principal = x500Principal;

		this.entries = new ArrayList<X500Parser.Entry>();

		String input = x500Principal.toString();

		int index, previous = 0;
		// Each token is cut at a comma outside quotes and not escaped, and split at its first '=';
		// "CN=Test, O=Example" gives CN/Test and O/Example, and CN="Doe, John" keeps its quoted
		// value whole. A token without '=' stops parsing but keeps the pairs already read.
		while (previous < input.length() - 1)
		{
			index = -1;
			boolean quoted = false;
			for (int i = previous; i < input.length() && index < 0; i++)
			{
				char c = input.charAt(i);
				if (c == '\\')
					i++;
				else if (c == '"')
					quoted = !quoted;
				else if (c == ',' && !quoted)
					index = i;
			}
			if (index < 0)
			{
				index = input.length();
			}

			String token = input.substring(previous, index).trim();
			previous = index + 1;

			int sep = token.indexOf("=");
			if (sep < 0)
			{
				System.err.println("Warning : X500Principal Parsing : no equal found in X500 entry");
				return;
			}

			String type = token.substring(0, sep).trim();
			String value = token.substring(sep + 1).trim();
			this.entries.add(new Entry(type, value));
		}
	}

	public String getCN()
	{
		for (Entry entry : this.entries)
			if (entry.type.toUpperCase().equals("CN"))
				return entry.value;

		// The type test ignores case, and the whole principal text is returned when no CN is
		// present.
		return x500Principal.toString();
	}

	public String toString()
	{
		String output = new String();

		// Puts each pair on its own line; the result is an empty string when no pairs were parsed.
		for (Entry entry : this.entries)
		{
			output = output + entry.type + "=" + entry.value + "\n";
		}

		return output;
	}

}
