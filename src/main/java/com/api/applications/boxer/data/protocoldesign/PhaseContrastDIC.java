/*
 * Holds the settings for computing phase and DIC images from three images taken at negative Z, in
 * focus and positive Z, and drives a QpiProcessor to compute them. The expected order is
 * setImageGeometry and the setters first, then createImageProcessor, which builds a new processor
 * and pushes every stored setting into it with angles turned into radians. After that come
 * setWavelength and the three images, then getScaledPhaseResult or getScaledDICResult, which fill
 * the caller's buffer. The processor field starts null, so every method that uses it needs
 * createImageProcessor first, and setter changes made later reach the processor only when it is
 * created again. equals and hashCode compare only the eight user settings, not the image geometry.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.adapters.iatia.QpiProcessor;
import com.api.applications.boxer.adapters.iatia.exception.IatiaImagingException;
import com.api.framework.util.Debug;

import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings("serial")
public class PhaseContrastDIC extends ProtocolMember implements IProtocolParameter {

    //********************************************
    //Required Private Members
    //********************************************

    private QpiProcessor    m_QpiProcessor;                         // QPI processing engine
    /**
     * Single-precision pi used by the degree and radian conversions below.
     */
    private static float PI = 3.14159265358979f;


    /**
     * Bounds and default for the high pass filter strength; the default seeds m_HighPassFilter.
     * The setters in this class store values as given, without checking them against these bounds.
     */
    public static final float MIN_HIGH_PASS = 0.0f;
    public static final float DEFAULT_HIGH_PASS = 10.0f;
    public static final float MAX_HIGH_PASS = 100.0f;

    /**
     * Contrast angle limits and default, in degrees; the field holds degrees and is turned into
     * radians only when passed on or logged.
     */
    public static final float MIN_DIC_CONTRAST_ANGLE = 0.0f;
    public static final float DEFAULT_DIC_CONTRAST_ANGLE = 135.0f;
    public static final float MAX_DIC_CONTRAST_ANGLE = 360.0f;

    /**
     * Prism motion range in degrees, from -90 to 90, with 0 as default.
     */
    public static final float MIN_DIC_PRISM_MOTION = (float)-90;
    public static final float DEFAULT_DIC_PRISM_MOTION = (float)0;
    public static final float MAX_DIC_PRISM_MOTION = 90.0f;

    /**
     * Absorption factor range is 0 to 1 with a default of 0; phase inversion defaults to off.
     */
    public static final float MIN_DIC_ABSORPTION = 0.0f;
    public static final float DEFAULT_DIC_ABSORPTION = 0.0f;
    public static final float MAX_DIC_ABSORPTION = 1.0f;
    public static final boolean DEFAULT_INVERT_PHASE = false;

    /**
     * Mode 0 is the value the modulation map gives the DISABLED label.
     */
    public static final int DEFAULT_DIC_MODULATION_MODE = 0;

    /**
     * -1 marks geometry not yet set by setImageGeometry; createImageProcessor passes these values
     * on as they are.
     */
    private int m_ImgWidth = -1;                        // Width of the images in the buffer
    private int m_ImgHeight = -1;                       // Height of the images in the buffer
    private int m_BitsPerPixel = -1;                    // Bit depth of the images in the buffer
    private double m_PixelSize = -1;                    // Size of the pixel on the camera
    private double m_Magnification = -1;                // Magnification used when taking the images.
    /**
     * Passed to the processor as an int code; this class attaches no meaning to its values.
     */
    private int m_IlluminationType = 0;                 // Illumination type passed to the QPI processor
    private float m_HighPassFilter = DEFAULT_HIGH_PASS; // High pass filter strength
    /**
     * Already scaled by 0.8 when it arrives through setImageGeometry, but not when
     * setDefocusStepSize is called directly.
     */
    private double m_DefocusStepSize = 0;               // Defocus step size used when processing the phases and DIC.
    private boolean m_InvertPhase = DEFAULT_INVERT_PHASE;                  // If true, the axis of the phase result is inverted
    /**
     * Stored in degrees; the processor and the Radians accessors get radians through
     * _convertToRadians.
     */
    private float  m_DICContrastAngleDegrees = DEFAULT_DIC_CONTRAST_ANGLE;          // User setting for the DIC contrast angle (used only by the DIC algorithm).
    private float m_DICPrismMotionDegrees = DEFAULT_DIC_PRISM_MOTION;               // User setting for the DIC prism motion (used only by the DIC algorithm)
    private int m_DICModulationMode = DEFAULT_DIC_MODULATION_MODE;                    // User setting for the DIC modulation mode. (used only by the DIC algorithm)
    private float m_DICAbsorptionFactor = DEFAULT_DIC_ABSORPTION;               // User setting for the DIC absorption factor (used only by the DIC algorithm)

    /**
     * Maps each DICIntensityModulation label to the int mode given to the processor: DISABLED 0,
     * STANDARD 1, SCALED 2. The double-brace form builds an anonymous HashMap subclass filled once
     * when the class is initialised.
     */
    private static final HashMap<String, Integer> m_DICModulationMap = new HashMap<String, Integer>() {{
        put(ProtocolConfigConstants.DICIntensityModulation.DISABLED.text(), 0);
        put(ProtocolConfigConstants.DICIntensityModulation.STANDARD.text(), 1);
        put(ProtocolConfigConstants.DICIntensityModulation.SCALED.text(), 2);
    }};

    //********************************************************************************************************************
    //Constructors
    //********************************************************************************************************************

    //********************************************************************************************************************
    // public constructor
    //********************************************************************************************************************

    public PhaseContrastDIC(AcquisitionProtocol protocol) {

        super(protocol);

    }

    //********************************************************************************************************************
    //Methods
    //********************************************************************************************************************

    //********************************************************************************************************************
    //public createImageProcessor
    //********************************************************************************************************************
    public void createImageProcessor() throws IatiaImagingException{
        // Each call replaces any earlier processor and copies in the settings as they are now;
        // values changed afterwards stay unseen until this runs again. The wavelength and the
        // three images are not stored in this class and must be given to each new processor.
        m_QpiProcessor = new QpiProcessor();
        m_QpiProcessor.setPixelSize(m_PixelSize);
        m_QpiProcessor.setMagnification(m_Magnification);
        m_QpiProcessor.setImageBufferGeometry(m_ImgWidth, m_ImgHeight, m_BitsPerPixel);
        m_QpiProcessor.setZStep(m_DefocusStepSize);
        m_QpiProcessor.setIlluminationType(m_IlluminationType);
        m_QpiProcessor.setHighPass(m_HighPassFilter);
        m_QpiProcessor.setInvertPhase(m_InvertPhase);
        // With the default 135 degrees the processor receives about 2.3562 radians.
        m_QpiProcessor.setDICContrastAngle(_convertToRadians(m_DICContrastAngleDegrees));
        m_QpiProcessor.setDICCombinerPrism(_convertToRadians(m_DICPrismMotionDegrees));
        m_QpiProcessor.setDICModulationMode(m_DICModulationMode);
        m_QpiProcessor.setDICAbsorptionRate(m_DICAbsorptionFactor);
    }

    private float _convertToRadians(float degrees)
    {
        // PI/180.0 is computed in double, since 180.0 is a double literal, and the product is then
        // cast to float: 90 degrees gives about 1.5708.
        return (float)(degrees*(PI/180.0));
    }

    private float _convertToDegrees(float radians)
    {
        // Inverse of the conversion above; a round trip through float may differ from the starting
        // value in the last bits.
        return (float)(radians*(180.0/PI));
    }

    //********************************************************************************************************************
    //public setImageGeometry
    //********************************************************************************************************************
    public void setImageGeometry(int imgWidth, int imgHeight, int bitsPerPixel, double pixelSize,
                                 double magnification, double defocusStepSize_um) {
        // The step is scaled before storing: a 0.5 µm step is stored as 0.4. The geometry fields
        // below are plain assignments that record no change code.
        this.setDefocusStepSize(PhaseContrastDIC.getIatiaZStepSize_um(defocusStepSize_um));    // Let's set this as a member variable so we have it if we re-initialize
        m_ImgWidth = imgWidth;
        m_ImgHeight = imgHeight;
        m_BitsPerPixel = bitsPerPixel;
        m_PixelSize = pixelSize;
        m_Magnification = magnification;
    }

    public void setWavelength(float wavelength){
        // Goes straight to the processor without being stored. It throws NullPointerException
        // before createImageProcessor has run and must be repeated after each re-creation.
        m_QpiProcessor.setWavelength(wavelength);
    }

    //********************************************************************************************************************
    // public static getIatiaZStepSize_um
    //********************************************************************************************************************
    public static double getIatiaZStepSize_um(double z_step_um){
        // Scales the requested step by 0.8; for example 1.0 µm gives 0.8 µm. Being static, it lets
        // callers get the scaled value without an instance.
        double iatiaZStep = z_step_um;
        iatiaZStep *= 0.8;
        return iatiaZStep;
    }

    //********************************************************************************************************************
    // public setHighPassFilter
    //********************************************************************************************************************
    public void setHighPassFilter(float highPassFilterValue) {
        // Exact float comparison: setting the same value again records and logs nothing. Only the
        // stored field changes, not an existing processor.
        if (m_HighPassFilter != highPassFilterValue) {
            m_HighPassFilter = highPassFilterValue;
            addChangeCode("m_HighPassFilter", "Image Processing");
            Debug.info("PhaseContrastDIC: Setting high pass to " + m_HighPassFilter);
        }
    }

    //********************************************************************************************************************
    // public getHighPassFilter
    //********************************************************************************************************************
    public float getHighPassFilter() {
        return m_HighPassFilter;
    }

    //********************************************************************************************************************
    // public setIlluminationType
    //********************************************************************************************************************
    public void setIlluminationType(int illuminationType) {
        if(m_IlluminationType != illuminationType) {
            m_IlluminationType = illuminationType;
            addChangeCode("m_IlluminationType", "Image Processing");
            Debug.info("PhaseContrastDIC: Setting illumination type to " + m_IlluminationType);
        }
    }

    //********************************************************************************************************************
    // public getIlluminationType
    //********************************************************************************************************************
    public int getIlluminationType() {
        return m_IlluminationType;
    }

    //********************************************************************************************************************
    //Getters and Setters
    //********************************************************************************************************************

    //********************************************************************************************************************
    //public setDefocusStepSize
    //********************************************************************************************************************
    public void setDefocusStepSize(double defocusStepSize_um) {
        // Stores the value as given. setImageGeometry passes it the already-scaled step, while a
        // direct call stores its argument unscaled.
        if (m_DefocusStepSize != defocusStepSize_um) {
            m_DefocusStepSize = defocusStepSize_um;
            this.addChangeCode("m_DefocusStepSize", "Image Processing");
        }
    }

    //********************************************************************************************************************
    //public getDefocusStepSize
    //********************************************************************************************************************
    public double getDefocusStepSize() {
        return m_DefocusStepSize;
    }

    //********************************************************************************************************************
    // public setInvertPhase
    //********************************************************************************************************************
    public void setInvertPhase(boolean invertPhase){
        if(m_InvertPhase != invertPhase) {
            m_InvertPhase = invertPhase;
            addChangeCode("m_InvertPhase", "Image Processing");
            Debug.info("PhaseContrastDIC: Setting invert to " + m_InvertPhase);
        }
    }

    //********************************************************************************************************************
    // public getInvertPhase
    //********************************************************************************************************************
    public boolean getInvertPhase(){
        return m_InvertPhase;
    }

    //********************************************************************************************************************
    // public setDICContrastAngle
    //********************************************************************************************************************
    public void setDICContrastAngle(float contrastAngle){
        if(m_DICContrastAngleDegrees != contrastAngle)
        {
            m_DICContrastAngleDegrees = contrastAngle;
            addChangeCode("m_DICContrastAngleDegrees", "Image Processing");
            // The log line shows the new angle in radians although the field holds degrees.
            Debug.info("PhaseContrastDIC: Setting contrast angle to " + _convertToRadians(m_DICContrastAngleDegrees));
        }
    }

    /**
     * Radian counterpart of setDICContrastAngle; the field is still written in degrees.
     */
    public void setDICContrastAngleRadians(float contrastAngle)
    {
        // Compares in radians and stores in degrees, so 2.3562 radians becomes about 135 degrees.
        // Passing back exactly what getDICContrastAngleRadians returned does not count as a
        // change.
        if(_convertToRadians(m_DICContrastAngleDegrees) != contrastAngle)
        {
            m_DICContrastAngleDegrees = _convertToDegrees(contrastAngle);
            addChangeCode("m_DICContrastAngleDegrees", "Image Processing");
            Debug.info("PhaseContrastDIC: Setting contrast angle to " + contrastAngle);
        }
    }

    //********************************************************************************************************************
    // public getDICContrastAngle
    //********************************************************************************************************************
    public float getDICContrastAngle(){
        return m_DICContrastAngleDegrees;
    }

    public float getDICContrastAngleRadians()
    {
        // Converted on each call; the stored value stays in degrees.
        return _convertToRadians(m_DICContrastAngleDegrees);
    }

    //********************************************************************************************************************
    // public setDICPrismMotion
    //********************************************************************************************************************
    public void setDICPrismMotion(float prismAngle){
        if(m_DICPrismMotionDegrees != prismAngle)
        {
            m_DICPrismMotionDegrees = prismAngle;
            // Uses the one-argument addChangeCode, with no "Image Processing" category, unlike the
            // other setters here.
            addChangeCode("m_DICPrismMotionDegrees");
            Debug.info("PhaseContrastDIC: Setting prism angle to " + _convertToRadians(m_DICPrismMotionDegrees));
        }
    }

    public void setDICPrismMotionRadians(float prismAngle)
    {
        // Same radian-compare, degree-store pattern as setDICContrastAngleRadians; for example
        // -1.5708 radians is stored as about -90 degrees.
        if(_convertToRadians(m_DICPrismMotionDegrees) != prismAngle)
        {
            m_DICPrismMotionDegrees = _convertToDegrees(prismAngle);
            addChangeCode("m_DICPrismMotionDegrees", "Image Processing");
            Debug.info("PhaseContrastDIC: Setting prism angle to " + prismAngle);
        }
    }

    //********************************************************************************************************************
    // public getDICPrismMotion
    //********************************************************************************************************************
    public float getDICPrismMotion(){
        return m_DICPrismMotionDegrees;
    }

    public float getDICPrismMotionRadians()
    {
        return _convertToRadians(m_DICPrismMotionDegrees);
    }


    //********************************************************************************************************************
    // public setDICModulationMode
    //********************************************************************************************************************
    public void setDICModulationMode(String modulationModeString)
    {
        // The label is looked up in the modulation map and unboxed. A label that is not in the map
        // gives null, and unboxing it throws NullPointerException.
        int modulationMode = m_DICModulationMap.get(modulationModeString);
        if(m_DICModulationMode != modulationMode)
        {
            m_DICModulationMode = modulationMode;
            addChangeCode("m_DICModulationMode", "Image Processing");
            Debug.info("PhaseContrastDIC: Set DIC Modulation Mode to " + m_DICModulationMode);
        }
    }

    public void setDICModulationMode(int modulationMode)
    {
        // Takes the int mode directly; only 0, 1 and 2 have labels in the map.
        if(m_DICModulationMode != modulationMode)
        {
            m_DICModulationMode = modulationMode;
            addChangeCode("m_DICModulationMode", "Image Processing");
            Debug.info("PhaseContrastDIC: Setting DIC Modulation Mode to " + m_DICModulationMode);
        }
    }

    //********************************************************************************************************************
    // public getDICModulationMode
    //********************************************************************************************************************
    public int getDICModulationMode(){
        return m_DICModulationMode;
    }

    //********************************************************************************************************************
    // public setDICAbsorptionFactor
    //********************************************************************************************************************
    public void setDICAbsorptionFactor(float absorptionRate)
    {
        if(m_DICAbsorptionFactor != absorptionRate)
        {
            m_DICAbsorptionFactor = absorptionRate;
            addChangeCode("m_DICAbsorptionFactor", "Image Processing");
            Debug.info("PhaseContrastDIC: Setting absorption rate to " + m_DICAbsorptionFactor);
        }
    }

    //********************************************************************************************************************
    // public getDICAbsorptionFactor
    //********************************************************************************************************************
    public float getDICAbsorptionFactor()
    {
        return m_DICAbsorptionFactor;
    }

    //********************************************************************************************************************
    //Image Processing
    //********************************************************************************************************************

    //********************************************************************************************************************
    //getScaledPhaseResult
    //********************************************************************************************************************
    public void getScaledPhaseResult(byte[] inBuffer, int offset) throws IatiaImagingException, IOException {
        try {
            // Runs the phase calculation, copies the result into inBuffer starting at offset, then
            // deletes the processor's temporary files. On IatiaImagingException the temp files are
            // removed before the exception is rethrown; an IOException passes out without that
            // cleanup call.
            m_QpiProcessor.executePhaseCalculation_pipe_svc();
            m_QpiProcessor.getPhaseResultImage_cb(inBuffer, offset);
            m_QpiProcessor.cleanUpIatiaTempFiles();
        } catch(IatiaImagingException e) {
            m_QpiProcessor.cleanUpIatiaTempFiles();
            throw e;
        }
    }

    //********************************************************************************************************************
    //getScaledDICResult
    //********************************************************************************************************************
    public void getScaledDICResult(byte[] inBuffer, int offset) throws IatiaImagingException,IOException {
        try{
            // Same sequence as getScaledPhaseResult, using the DIC calculation and the DIC result
            // image.
            m_QpiProcessor.executeDICCalculation();
            m_QpiProcessor.getDICResultImage_cb(inBuffer, offset);
            m_QpiProcessor.cleanUpIatiaTempFiles();
        }catch(IatiaImagingException e){
            m_QpiProcessor.cleanUpIatiaTempFiles();
            throw e;
        }
    }

    //********************************************************************************************************************
    // public setNegativeZImage
    //********************************************************************************************************************
    public void setNegativeZImage(byte[] inBuffer) throws IatiaImagingException {
        // The negative Z, in-focus and positive Z images go to the processor as given and are not
        // kept here, so they must be set again on each newly created processor.
        m_QpiProcessor.setNegativeZImage(inBuffer);
    }

    //********************************************************************************************************************
    // public setInFocusImage
    //********************************************************************************************************************
    public void setInFocusImage(byte[] inBuffer) throws IatiaImagingException{
       m_QpiProcessor.setInFocusImage(inBuffer);
    }

    //********************************************************************************************************************
    // public setPositiveZImage
    //********************************************************************************************************************
    public void setPositiveZImage(byte[] inBuffer) throws IatiaImagingException {
        m_QpiProcessor.setPositiveZImage(inBuffer);
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        // Hashes the same eight settings that equals compares, with floats taken by bit pattern
        // and the double folded to 32 bits; geometry and the processor are left out.
        result = prime * result + Float.floatToIntBits(m_DICAbsorptionFactor);
        result = prime * result + Float.floatToIntBits(m_DICContrastAngleDegrees);
        result = prime * result + m_DICModulationMode;
        result = prime * result + Float.floatToIntBits(m_DICPrismMotionDegrees);
        long temp;
        temp = Double.doubleToLongBits(m_DefocusStepSize);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        result = prime * result + Float.floatToIntBits(m_HighPassFilter);
        result = prime * result + m_IlluminationType;
        result = prime * result + (m_InvertPhase ? 1231 : 1237);
        return result;
    }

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

        PhaseContrastDIC other = (PhaseContrastDIC)obj;
        // Floats and the double are compared by bit pattern, matching hashCode: NaN equals NaN,
        // while 0.0 and -0.0 differ.
        if(Float.floatToIntBits(m_DICAbsorptionFactor) != Float.floatToIntBits(other.m_DICAbsorptionFactor)) {

            return false;

        }

        if(Float.floatToIntBits(m_DICContrastAngleDegrees) != Float.floatToIntBits(other.m_DICContrastAngleDegrees)) {

            return false;

        }

        if(m_DICModulationMode != other.m_DICModulationMode) {

            return false;

        }

        if(Float.floatToIntBits(m_DICPrismMotionDegrees) != Float.floatToIntBits(other.m_DICPrismMotionDegrees)) {

            return false;

        }

        if(Double.doubleToLongBits(m_DefocusStepSize) != Double.doubleToLongBits(other.m_DefocusStepSize)) {

            return false;

        }

        if(Float.floatToIntBits(m_HighPassFilter) != Float.floatToIntBits(other.m_HighPassFilter)) {

            return false;

        }

        if(m_IlluminationType != other.m_IlluminationType) {

            return false;

        }

        if(m_InvertPhase != other.m_InvertPhase) {

            return false;

        }

        return true;


    }

    @Override
    public Object clone() {

        Object returnObj = null;

        try {

            returnObj = super.clone();

        }

        catch(CloneNotSupportedException e) {

            throw new InternalError(e.toString());

        }

        PhaseContrastDIC pcd = (PhaseContrastDIC)returnObj;
        // Copies the geometry as well as the settings, so createImageProcessor on the clone
        // receives the same inputs as on the original.
        pcd.m_ImgWidth = this.m_ImgWidth;
        pcd.m_ImgHeight = this.m_ImgHeight;
        pcd.m_BitsPerPixel = this.m_BitsPerPixel;
        pcd.m_PixelSize = this.m_PixelSize;
        pcd.m_Magnification = this.m_Magnification;
        pcd.m_IlluminationType = this.m_IlluminationType;
        pcd.m_HighPassFilter = this.m_HighPassFilter;
        pcd.m_DefocusStepSize = this.m_DefocusStepSize;
        pcd.m_InvertPhase = this.m_InvertPhase;
        pcd.m_DICContrastAngleDegrees = this.m_DICContrastAngleDegrees;
        pcd.m_DICPrismMotionDegrees = this.m_DICPrismMotionDegrees;
        pcd.m_DICModulationMode = this.m_DICModulationMode;
        pcd.m_DICAbsorptionFactor = this.m_DICAbsorptionFactor;
        return returnObj;

    }
}
