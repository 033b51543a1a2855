/*
 * Reuses the GatewayProtocol registration with addresses 233 and 33, and picks the alternate
 * scaling adjuster when the scaling byte is 0x13.
 */
package app.battery.adaptation;

public class CapacityEcuProtocol extends GatewayProtocol {

    public CapacityEcuProtocol() {
        super.useAltScaling = true;
    }
        
    @Override
    String getTxAddress() {
        return "233";
    }
    
    @Override
    String getRxAddress() {
        return "33";
    }

    @Override
    public String getMethodName() {
        return "VAG TP2 BECM CAP";
    }

}
