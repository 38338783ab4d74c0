package unnamed;

/** listener for AdvSliderEvents */
public interface AdvSliderListener extends java.util.EventListener { public void AdvSliderChanged(AdvSliderEvent asE); }
