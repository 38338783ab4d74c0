package unnamed;

/** the event type for the dual-valued advanced slider */
public class AdvSliderEvent extends java.awt.AWTEvent
{
	/**
	 * These are public fields that listeners read directly, and they are set once here.
	 */
	public double leftValue, rightValue;
	public boolean isAdjusting;
	public AdvSliderEvent(AdvSlider slider, double newL, double newR, boolean isAdjusting)
	{
    	super(slider, 256);
    	this.leftValue = newL;
    	this.rightValue = newR;
    	this.isAdjusting = isAdjusting;
	}
}
