/*
 * Checked exception with an optional message, passed straight to Exception's constructors.
 */
package unnamed;

class DataLoadException extends Exception
{ 	public DataLoadException() { super(); }
    	public DataLoadException(String s) { super(s); } }
