/*
 * Keeps a protocol's laser autofocus settings as a ProtocolMember: an on/off flag and a laser
 * power fraction that starts at 0.01. Each setter acts only when the new value differs from the
 * stored one. It then stores the value, notifies listeners through EventNotifier.notifyHwafChanged
 * and records a change code under "Focus Options". equals and hashCode look only at the two
 * settings, so members of different protocols can compare equal.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;

@SuppressWarnings("serial")
public class LaserAutoFocus extends ProtocolMember implements IProtocolParameter {

    //Fields******************************************************************************************************************************************

    //Variables
    private boolean enabled;                                                                //Enables the Laser Autofocus
    private double power_level_frac = 0.01;                                           //Laser power level as a fraction

    //Constructors************************************************************************************************************************************
    public LaserAutoFocus(AcquisitionProtocol protocol) {

        super(protocol);

    }

    //Methods*****************************************************************************************************************************************

    //Cloneable Implementation
    @Override
    public Object clone() {

    Object returnObj = null;

    try {

           returnObj = super.clone();

           }

        catch(CloneNotSupportedException e) {

           // CloneNotSupportedException is rewrapped as an unchecked InternalError so clone() need
           // not declare it.
           throw new InternalError(e.toString());

           }

    LaserAutoFocus laf = (LaserAutoFocus)returnObj;
    laf.enabled = this.enabled;
    laf.power_level_frac = this.power_level_frac;
    // The copy points at the same protocol object as the original; the protocol itself is not
    // cloned.
    laf.m_Protocol = this.m_Protocol;
    return returnObj;

    }

     //Getters and Setters

    //enabled
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {

        // Setting the current value again returns without an event or a change code. Listeners are
        // notified before the change code is recorded.
        if(this.enabled != enabled) {

            this.enabled = enabled;
            EventNotifier.notifyHwafChanged(m_Protocol, this);
            this.addChangeCode("enabled", "Focus Options");

            }

    }

    //power_level_frac
    public double getPowerLevel_frac() {
        return power_level_frac;
    }

    public void setPowerLevel_frac(double power_level_frac) {

        // Any change in value is stored and fires an event. Going from 0.01 to 0.015 stores 0.015,
        // as does going from 0.01 to 0.02.
        if(this.power_level_frac != power_level_frac) {

            this.power_level_frac = power_level_frac;
            EventNotifier.notifyHwafChanged(m_Protocol, this);
            this.addChangeCode("power_level_frac", "Focus Options");

            }

    }

    //hashCode
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (this.enabled ? 1231 : 1237);
        long temp;
        temp = Double.doubleToLongBits(this.power_level_frac);
        // Folds the 64-bit pattern of the double into 32 bits by XORing its high and low halves,
        // as Double.hashCode does.
        result = prime * result + (int)(temp ^ (temp >>> 32));
        return result;

    }

    //equals
    @Override
    public boolean equals(Object obj) {

        if(this == obj) {

            return true;

        }

        if(obj == null) {

            return false;

        }

        if(getClass() != obj.getClass()) {

            return false;

        }

        LaserAutoFocus other = (LaserAutoFocus)obj;
        if(this.enabled != other.enabled) {

            return false;

        }

        if(power_level_frac != other.power_level_frac) {

            return false;

        }

        return true;

    }
}
