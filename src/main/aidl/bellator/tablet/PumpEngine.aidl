package bellator.tablet;

import bellator.tablet.PumpListener;

interface PumpEngine {
    boolean isRunning();
    boolean addListener(PumpListener listener);
    boolean removeListener(PumpListener listener);
}
