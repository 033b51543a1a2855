/*
 * Each call returns a fresh Date holding the current system time.
 */
package events;

import java.util.Date;

public class Clock {
    public Date now(){
        return new Date();
    }
}
