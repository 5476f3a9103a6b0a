/*
 * Numeric text field for a whole number between a minimum and maximum. The range is checked on
 * demand by isValid, not while typing.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class RangeTextField extends TextField
{
    private int maxValue;
    private int minValue;

    public RangeTextField(final String  label, 
                          final int minValue,
                          final int maxValue) throws IllegalArgumentException
    {
        // The maximum input size is the digit count of maxValue, e.g. 3 for 250. The range check
        // must follow the super call.
        super(label, null, String.valueOf(maxValue).length(), TextField.NUMERIC);

        if (minValue > maxValue)
            throw new IllegalArgumentException();

        this.maxValue = maxValue;
        this.minValue = minValue;
	}
    
    public final boolean isValid()
    {
    	// Empty text, text that does not parse as an int, or a value outside minValue..maxValue
    	// inclusive all give false.
    	boolean result = 0 < this.getString().length();
    	
    	if (true == result)
    	{
	    	try
	    	{
	    		int value = this.getValue();
	    		result = value <= this.maxValue && value >= this.minValue;
	    	}
	    	catch (NumberFormatException e)
	    	{
	    		result = false;
	    	}
	    }
    	
    	return result;
    }
    
    public final void setValue(final int value) throws IllegalArgumentException
    {
        // No range check here. TextField.setString throws IllegalArgumentException if the text
        // exceeds the field's size or constraints.
        this.setString(String.valueOf(value));
    }
    
    public final int getValue()
    {
    	// Throws NumberFormatException on empty or non-numeric text, so call isValid first.
    	return Integer.valueOf(this.getString()).intValue();
    }
}
