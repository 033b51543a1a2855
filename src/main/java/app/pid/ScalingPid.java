/*
 * Keeps four scaling coefficients taken from the first four elements of each update, with the
 * fourth multiplied by ten, and exposes them through getters. Each non-null update is dumped as
 * hex to the debug log before the PID's observers are notified.
 */
package app.pid;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;

/**
 * Scaling coefficients A-D
 *
 */
public class ScalingPid extends BaseFormatter implements PidFormatter {
	private int coefficientC;
	private int coefficientB;
	private int coefficientD;
	private int coefficientA;

	public ScalingPid(BDPid pid) {
    	super(pid);
    }
    
    @Override
    public void update(short[] data, int ecuNumber){
    	// A null array returns before logging, so observers are not notified.
    	if(data == null)
    		return;
    	
    	String dataHex = "";
    	for(int i = 0; i < data.length; i++)
    		dataHex += String.format("%02X ", data[i]);
    	LvmLogger.debugTrace(String.format("UPDATING SCALING: %s ", dataHex));
    	
    	// Updates with fewer than four elements leave all coefficients unchanged, and observers
    	// are still notified. Data 01 02 03 05 gives A = 1, B = 2, C = 3 and D = 50.
    	if(data.length >= 4) {
    		// first three data bytes are coefficients A-C
    		setCoefficientA(data[0]);
    		setCoefficientB(data[1]);
    		setCoefficientC(data[2]);
    		// last byte is multiplied by 10
    		setCoefficientD(data[3] * 10);
    	}
    	
    	pid.notifyObservers();
    }

    @Override
    public void formatData() {
    	// Copies value unchanged into doubleValue.
    	doubleValue = value;
    }

	public int getCoefficientC() {
		return coefficientC;
	}
	
	public int getCoefficientB() {
		return coefficientB;
	}
	
	public int getCoefficientD() {
		return coefficientD;
	}
	
	public int getCoefficientA() {
		return coefficientA;
	}
	
	public void setCoefficientC(int numBytes) {
		coefficientC = numBytes;
	}
	
	public void setCoefficientB(int numBytes) {
		coefficientB = numBytes;
	}

	public void setCoefficientD(int numBytes) {
		coefficientD = numBytes;
	}

	public void setCoefficientA(int numBytes) {
		coefficientA = numBytes;
	}
}
