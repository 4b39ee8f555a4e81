package sk.renbelix.ekasask.printer.driver;

import java.io.IOException;
import java.util.Formattable;
import java.util.FormattableFlags;
import java.util.Formatter;

/**
 * Deals with special PosNet printer attributes like underline text, font size
 */
public class PosNetStringHolder implements Formattable
{
	private String value;

	public PosNetStringHolder(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return this.value;
	}

	@Override
	public void formatTo(Formatter formatter, int flags, int width, int precision)
	{
		Appendable out = formatter.out();

		int valueLength = value.length();

		// calculate controlSeq lengths
		int lenght = 0;
		int charLen = 1;

		boolean esc = false;
		boolean center = false;
		boolean canChangeCharLen = true;

		if (value.contains(""))
		{
			canChangeCharLen = false;
			charLen = 4;
		}

		if (value.contains(""))
		{
			center = true;
		}

		for (int i = 0; i < valueLength; i++)
		{
			char ch = value.charAt(i);

			if (esc)
			{
				switch (ch)
				{
				case 'b':
					if (canChangeCharLen)
					{
						charLen = (charLen == 1) ? 2 : 1;
					}
					esc = false;
					break;
				case '&':
					lenght += charLen;
					esc = false;
					break;
				default:
					esc = false;
				}
			}
			else
			{
				switch (ch)
				{
				case '&':
					esc = true;
					break;
				default:
					lenght += charLen;
				}
			}
		}

		// formatting
		StringBuilder sb = new StringBuilder();

		String seqOff = "";

		// double width will add space for each character
		int space = width - lenght;
		switch (charLen)
		{
		case 2:
			seqOff = "";
			break;
		case 4:
			space = (width - lenght) / 4;
		}

		// handle center aligning
		int space1 = space / 2;
		int space2 = space - space1;

		if (center)
		{
			if (space1 > 0)
			{
				sb.append(String.format("%-" + space1 + "", ""));
			}
		}
		else if (flags == 0 && space > 0)
		{
			sb.append(String.format("%-" + space + "", ""));
		}

		sb.append(value);

		sb.append(seqOff);

		if (center)
		{
			if (space2 > 0)
			{
				sb.append(String.format("%-" + space2 + "", ""));
			}
		}
		else if (flags == FormattableFlags.LEFT_JUSTIFY && space > 0)
		{
			// Just for now we will use for invisible space...
			sb.append(String.format("%-" + space + "", ""));
		}

		try
		{
			// write to output
			String text = sb.toString();
			out.append(text);

			// @TODO: if you want that underline will actually draw a line somewhere else from
			// space.replaceAll(' ', '_')
			int appendInvicibelChars = width - text.length();
			if (appendInvicibelChars > 0)
			{
				// be aware that this will affect controls defined by &..., be sure to not use those
				// controls in string or place them at the very end.
				out.append(
						String.format("%-" + appendInvicibelChars + "", " ").replaceAll(" ", PosNet.NON_PRINTABLE_CHAR));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
