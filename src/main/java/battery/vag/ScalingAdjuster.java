package battery.vag;

import com.sybedor.core.battery.BatteryRegistrationReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Block layout with scaling byte 0x13: the value after it is the battery capacity, stored in
 * one byte with a subclass-specific scale.
 */
public abstract class ScalingAdjuster extends EcuData {

    protected int capacity;

    /**
     * Capacity in Ah to the stored byte.
     */
    protected abstract int toRaw(int capacityAh);

    /**
     * Stored byte to capacity in Ah.
     */
    protected abstract int fromRaw(int raw);

    public void setCapacity(int newCapacity) {
        capacity = newCapacity;
    }

    @Override
    protected int getValueLength() {
        return 1;
    }

    @Override
    protected void decodeValue(List<Integer> valueBytes) {
        capacity = fromRaw(valueBytes.get(0));
    }

    @Override
    protected List<Integer> encodeValue() {
        ArrayList<Integer> value = new ArrayList<>();
        value.add(toRaw(capacity) & 0xFF);
        return value;
    }

    @Override
    public String describe() {
        return capacity + " " + super.describe();
    }

    @Override
    public HashMap toReportFields() {
        HashMap fields = super.toReportFields();
        fields.put(BatteryRegistrationReport.Fields.CAPACITY, String.valueOf(capacity));
        return fields;
    }
}
