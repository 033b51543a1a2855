package battery.vag;

/**
 * Capacity stored in steps of 2 Ah (the battery-ECU channel of CapacityEcuProtocol).
 */
public class AltScalingAdjuster extends ScalingAdjuster {
    @Override
    protected int toRaw(int capacityAh) {
        return Math.round(capacityAh / 2f);
    }

    @Override
    protected int fromRaw(int raw) {
        return raw * 2;
    }
}
