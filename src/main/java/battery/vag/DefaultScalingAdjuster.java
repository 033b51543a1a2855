package battery.vag;

/**
 * Capacity stored as its amp-hour value.
 */
public class DefaultScalingAdjuster extends ScalingAdjuster {
    @Override
    protected int toRaw(int capacityAh) {
        return capacityAh;
    }

    @Override
    protected int fromRaw(int raw) {
        return raw;
    }
}
