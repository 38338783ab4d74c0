package unnamed;

/** Implement this to create a new ActiveMenu action */
public interface ActiveMenuAction
{
	/**
		Executed when the "execute" command is sent from an object of this type.
		@param s the string to which the command is being applied
		@param args the arguments taken from the menu definition
		@param hci the data interface
		@return the parameter, possibly modified
		@throws ParseException on parsing errors
	 */
	public String apply(String s, String[] args, HCDataInterface hci) throws java.text.ParseException;

	/** should return an array indicating the number of arguments and their types (NOT YET IMPLEMENTED, returns null) */
	public String[] introspect();
}
