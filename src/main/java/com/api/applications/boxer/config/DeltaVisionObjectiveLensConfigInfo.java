/*
 * A data holder for one objective lens entry, with every field defaulting to zero or an empty
 * string. The engine fills it through the setters while it parses the lens file.
 * getRefractiveIndex turns the immersion type into a refractive index. toString returns the
 * description, so a lens turned into text shows only that.
 */
package com.api.applications.boxer.config;

public class DeltaVisionObjectiveLensConfigInfo {
    /**
     * The fields are public, so code can change them directly without going through the setters.
     */
    public int id = 0;
    public String description = "";
    public float numericalAperture = 0.0f;
    public float magnification = 0.0f;
    public float focalLength_mm = 0.0f;
    public float workingDistance_mm = 0.0f;
    public String immersionType = "";
    public String manufacturerPN = "";
    public String apiPN = "";

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public float getNumericalAperture() {
        return numericalAperture;
    }

    public float getMagnification() {
        return magnification;
    }

    public float getFocalLength_mm() {
        return focalLength_mm;
    }

    public float getWorkingDistance_mm() {
        return workingDistance_mm;
    }

    public double getRefractiveIndex() {
        // Matching ignores case. Any immersion type not listed below, including the default empty
        // string, keeps 1.0. For example, "Oil" gives 1.515 and "glycerine" gives 1.0.
        double refractiveIndex = 1.0;

        if (immersionType.equalsIgnoreCase("air")) {
            refractiveIndex = 1.0;
        } else if (immersionType.equalsIgnoreCase("oil")) {
            refractiveIndex = 1.515;
        } else if (immersionType.equalsIgnoreCase("water")) {
            refractiveIndex = 1.35;
        } else if (immersionType.equalsIgnoreCase("glycerol")) {
            refractiveIndex = 1.47;
        }

        return refractiveIndex;
    }

    public String getImmersionType() {
        return immersionType;
    }

    public String getManufacturerPN() {
        return manufacturerPN;
    }

    public String getApiPN() {
        return apiPN;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNumericalAperture(float numericalAperture) {
        this.numericalAperture = numericalAperture;
    }

    public void setMagnification(float magnification) {
        this.magnification = magnification;
    }

    public void setFocalLength_mm(float focalLength_mm) {
        this.focalLength_mm = focalLength_mm;
    }

    public void setWorkingDistance_mm(float workingDistance_mm) {
        this.workingDistance_mm = workingDistance_mm;
    }

    public void setImmersionType(String immersionType) {
        this.immersionType = immersionType;
    }

    public void setManufacturerPN(String manufacturerPN) {
        this.manufacturerPN = manufacturerPN;
    }

    public void setApiPN(String apiPN) {
        this.apiPN = apiPN;
    }

    @Override
    public String toString() {
        // Returns the empty string for an entry whose description was never set.
        return description;
    }
}
