/*
 * An IOException for XML parse errors whose message ends with @position:column; a null message
 * becomes ParseException, and printStackTrace also prints the wrapped cause.
 */
package xml.writer;

import java.io.IOException;

public class XmlParseException extends IOException {
	protected Exception cause;
	protected int position = -1;
	protected int column = -1;

	public XmlParseException( String msg, Exception cause, int position, int column ) {
		super( ( msg == null ? "ParseException" : msg ) + " @" + position + ":" + column );
		this.cause = cause;
		this.position = position;
		this.column = column;
	}


	public void printStackTrace() {
		super.printStackTrace();
		if( cause != null ) cause.printStackTrace();
	}
}
