/*
 * Describes the objective lens picked for a protocol. Only the lens id and the correction collar
 * value are set from outside. setId looks the id up in the DeltaVision objective config through
 * BoxerConfigEngine, copies its focal length, refractive index, numerical aperture, magnification
 * and description into the read-only fields, and then zeroes the collar. setSac_collar stores a
 * collar value that moved by more than 0.001 and fires notifySacCollarChanged, while
 * allowsConfocalEdgeMode asks the ScanManager lens map about the current id. equals and hashCode
 * use only the id and the collar value.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.events.EventNotifier;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.managers.ScanManager;

@SuppressWarnings("serial")
public class ObjectiveLensInfo extends ProtocolMember implements IProtocolParameter {

    //Fields******************************************************************************************************************************************

    //Variables
    private String objective_name;                    //Name of the objective
    private double magnification;                     //Magnification
    private double numerical_aperture;                //Numerical aperture
    private double refractive_index;                  //Index of refraction of the objective lens
    private double focal_length_mm;                   //Focal length of the objective in mm
    private double sac_collar_setting;                //The last sac collar setting, reset whenever the lens ID changes
    private int id;                                   //Deltavision LensID that this objective refers to in the Optical Config

    //Constructors************************************************************************************************************************************
    public ObjectiveLensInfo(AcquisitionProtocol protocol) {

        super(protocol);

    }

    //Methods*****************************************************************************************************************************************
    @Override
    public Object clone() {

        Object returnObj = null;

        try {

            returnObj = super.clone();

        }

        catch(CloneNotSupportedException e) {

            throw new InternalError(e.toString());

        }

        ObjectiveLensInfo oli = (ObjectiveLensInfo)returnObj;
        oli.id = this.id;
        // A null name stays null in the copy; otherwise the copy gets its own String with the same
        // text.
        oli.objective_name = ((this.objective_name != null) ? new String(this.objective_name) : null);
        oli.magnification = this.magnification;
        oli.numerical_aperture = this.numerical_aperture;
        oli.refractive_index = this.refractive_index;
        oli.focal_length_mm = this.focal_length_mm;
        oli.sac_collar_setting = this.sac_collar_setting;
        oli.m_Protocol = this.m_Protocol;
        return returnObj;

    }

    // Getters and Setters

    //objective_name (read only)
    public String getObjective_name() {
        return objective_name;
    }

    //magnification (read only)
    public double getMagnification() {
        return magnification;
    }

    //numerical_aperture (read only)
    public double getNumerical_aperture() {
        return numerical_aperture;
    }

    //refractive_index (read only)
    public double getRefractive_index() {
        return refractive_index;
    }

    // Lens focal_length_mm (read only)
    public double getFocal_length_mm() {

        return focal_length_mm;

    }

    //id
    public int getId() {
        return id;
    }

    public void setId(int id) {

        // Passes forceRefresh as false to the config lookup in the two-argument form.
        setId(id, false);

    }

    public void setId(int id, boolean forceRefresh) {

        // When the id is unchanged nothing happens: there is no lookup and no change code, and the
        // collar keeps its value, so forceRefresh has no effect in that case.
        if(this.id != id) {

            this.id = id;
            // The change code is recorded before the lookup, so switching to an id the config does
            // not know still counts as a change.
            this.addChangeCode("id", "Objective Lens");

            // Is this objective a DV one?  If so, we need to get some properties from the DV optical config
            DeltaVisionObjectiveLensConfigInfo dvlens = BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine().getDeltaVisionObjectiveLensConfigInfoById(id, forceRefresh);

            // With no config entry only a warning is logged. The name, magnification, aperture,
            // index and focal length keep the values of the previous lens.
            if(dvlens != null) {

                this.focal_length_mm = dvlens.getFocalLength_mm();
                this.refractive_index = dvlens.getRefractiveIndex();
                this.numerical_aperture = dvlens.getNumericalAperture();
                this.magnification = dvlens.getMagnification();
                this.objective_name = dvlens.getDescription();

                }

            else {

                Debug.warn("Unrecognized lens ID: " + id);

                }

            // Any id change, known or not, zeroes the collar; this reset records no collar change
            // code and fires no event.
            sac_collar_setting = 0;

            }
    }

    // SAC collar setting
    public double getSac_collar() {
        return sac_collar_setting;
    }

    public void setSac_collar(float sac_collar) {

        // The float argument is widened to double and compared with a 0.001 tolerance: from 0.5, a
        // new value of 0.5005 is ignored while 0.502 is stored.
        if(Math.abs(this.sac_collar_setting- sac_collar) > 0.001) {

            this.sac_collar_setting = sac_collar;
            this.addChangeCode("sac_collar_setting", "Objective Lens");
            EventNotifier.notifySacCollarChanged(m_Protocol, this);

            }

    }

    // Check to see if the specified lens allows the confocal edge mode
    public boolean allowsConfocalEdgeMode() {
        // Returns true only on an isBlueFin() application, with an id other than -1, whose
        // ScanManager lens map entry allows edge confocal; a missing entry gives false.
        if(BaseApplication.isBlueFin() && id != -1) {

            LensIdMap entry = ScanManager.getSharedInstance().getLensIdMapList().get(id);

            if(entry != null) {

                return entry.allowsEdgeConfocal();

            }

        }

        return false;

    }

    // Hash code
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        long temp;
        // The int id is widened to double and hashed by its bit pattern, so equal ids give equal
        // hashes.
        temp = Double.doubleToLongBits(id);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(sac_collar_setting);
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

        ObjectiveLensInfo other = (ObjectiveLensInfo)obj;
        if(id != other.id) {

            return false;

        }

        if(sac_collar_setting != other.sac_collar_setting) {

            return false;

        }

        return true;

    }
}
