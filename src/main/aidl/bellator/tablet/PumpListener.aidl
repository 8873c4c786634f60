package bellator.tablet;

interface PumpListener {
    void onPumpEvent(String address, int state);
}
