/*
 * Stores ten times the first element of each update, then notifies the PID's observers. The value
 * changes only when the update holds at least four elements; data[0] = 12, for example, stores
 * 120.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;

/**
 * Scaled value taken from the first data byte
 *
 */
public class ScaledValuePid extends BaseFormatter implements PidFormatter {
	private int scaledValue;

	public ScaledValuePid(BDPid pid) {
    	super(pid);
    }

	private void setScaledValue(int i) {
		scaledValue = i;
		
	}

	@Override
	public void update(short[] data, int ecuNumber){
    	
    	if(data.length >= 4) {
    		setScaledValue(data[0] * 10);
    	}
    	
    	pid.notifyObservers();
    }

    @Override
    public void formatData() {
    	// Copies value unchanged into doubleValue.
    	doubleValue = value;
    }
        
	public int getScaledValue() {
		return scaledValue;
	}
}
