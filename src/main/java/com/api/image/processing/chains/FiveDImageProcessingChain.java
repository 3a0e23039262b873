package com.api.image.processing.chains;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageBuffer;
import com.api.image.processing.dataprocessors.CroppingProcessor;
import com.api.image.processing.dataprocessors.DataProcessingEvent;
import com.api.image.processing.dataprocessors.DataProcessingListener;
import com.api.image.processing.dataprocessors.DataProcessor;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;
import com.api.image.processing.dataprocessors.FiveDImageToImageProcessor;
import com.api.image.processing.dataprocessors.ImagePixelScalingProcessor;

import java.util.Vector;

/**
 * The FiveDImageProcessingChain class builds a processing chain out of a series of stages (source, cropping,
 * scaling and render); data sent in at the source end is pulled out at the render end.
 * 
 */
public class FiveDImageProcessingChain extends ProcessingChain implements Cloneable
{
    /**
     * These names are the keys used with getProcessingStage. Every accessor below finds its stage
     * by one of them, so renaming a stage breaks those lookups.
     */
    public static final String IMAGE_SOURCE_STAGE = "Image Source Stage";
    public static final String CROPPING_STAGE     = "Image Cropping Stage";
    public static final String SCALING_STAGE      = "Scaling Stage";
    public static final String RENDER_STAGE       = "Render Stage";


    private FiveDImage     m_5DImage;



    /**
     * Constructs our Processing chain... The output image size of the render stage can be specified.
     * 
     * @param debugTag
     */
    public FiveDImageProcessingChain(String debugTag, int renderImageWidth, int renderImageHeight)
    {
        super(debugTag);

        // build a chain representing the following operations...
        // 1. Grab a block of pixels from the image source.
        // 2. If we are very zoomed in an only looking at a little
        // bit of the image, crop the pixels to the selected
        // area of interest.
        // 3. Scale the pixel values based on the histogram values.
        // 4. Render the pixel data.

        this.addSourceStage();
        // Stages are created in the order data flows through them: source, cropping, scaling,
        // render. The source stage gets its processor later, from setFileProcessor or
        // setSourceDataProcessor.
        this.addCroppingStage();
        this.addScalingStage();
        this.addRenderStage(renderImageWidth, renderImageHeight);
    }



    public void addSourceStage()
    {
        this.createAndAddProcessingStage(IMAGE_SOURCE_STAGE);
    } // End of: addSourceStage() method



    public void addCroppingStage()
    {
        ProcessingStage croppingStage = this.createAndAddProcessingStage(CROPPING_STAGE);

        CroppingProcessor croppingProcessor = new CroppingProcessor();
        croppingStage.addDataProcessor(croppingProcessor);

        // RENDER_OFF disables the render processor and RENDER_ON re-enables it, so rendering is
        // suspended between the two. Other event IDs are ignored. The render processor is looked
        // up when each event arrives, not when the listener is created.
        croppingProcessor.addDataProcessingListener(new DataProcessingListener()
        {
            @Override
            public void handleDataProcessingEvent(DataProcessingEvent event)
            {
                FiveDImageToImageProcessor fiveDImageToImageProcessor = null;

                switch (event.getID())
                {
                    case DataProcessingEvent.RENDER_OFF:
                    {
                        // FIXME - Need to search for this guy dynamically so the chain can
                        // change
                        fiveDImageToImageProcessor = ((FiveDImageToImageProcessor)FiveDImageProcessingChain.this.getRenderProcessor());

                        // This is null when the chain has no render stage.
                        if (fiveDImageToImageProcessor != null)
                        {
                            fiveDImageToImageProcessor.setProcessorEnabled(false);
                        }
                    }
                    break;

                    case DataProcessingEvent.RENDER_ON:
                    {
                        // FIXME - Need to search for this guy dynamically so the chain can
                        // change
                        fiveDImageToImageProcessor = ((FiveDImageToImageProcessor)FiveDImageProcessingChain.this.getRenderProcessor());

                        if (fiveDImageToImageProcessor != null)
                        {
                            fiveDImageToImageProcessor.setProcessorEnabled(true);
                        }
                    }
                    break;
                }
            }
        });
    } // End of: addCroppingStage() method



    public void addScalingStage()
    {
        ProcessingStage scalingStage = this.createAndAddProcessingStage(SCALING_STAGE);

        ImagePixelScalingProcessor imagePixelScalingProcessor = new ImagePixelScalingProcessor();
        scalingStage.addDataProcessor(imagePixelScalingProcessor);
    } // End of: addScalingStage() method



    public void addRenderStage(int renderImageWidth, int renderImageHeight)
    {
        // If allocating the FiveDImageBuffer throws, the render stage has already been added. The
        // chain then keeps a render stage with no processor, and only a warning is logged.
        try
        {
            ProcessingStage renderStage = this.createAndAddProcessingStage(RENDER_STAGE);

            FiveDImageBuffer fiveDImageBuffer = new FiveDImageBuffer(renderImageWidth, renderImageHeight);
            renderStage.addDataProcessor(fiveDImageBuffer);
        }
        catch (Exception x)
        {
            Debug.warn(this, "FiveDImageProcessingChain() - Failed to allocate FiveDImageBuffer.");
        }
    } // End of: addRenderStage() method



    /**
     * Adds an image source to the image processing chain - we use this instead of setDataSource() to build up our
     * processor chain - depending upon the image source we can construct different front-ends for our chain... The data
     * processor object should be of a superclass FiveDImageDataProcessor.
     * 
     * @param dataProcessor
     */
    public void setFileProcessor(FiveDImageDataProcessor dataProcessor)
    {
        // Without a source stage this does nothing. Passing null empties the source stage.
        ProcessingStage processingStage = this.getProcessingStage(IMAGE_SOURCE_STAGE);

        if (processingStage != null)
        {
            removeStageDataProcessors(processingStage);

            if (dataProcessor != null)
            {
                addDataProcessor(dataProcessor, processingStage);
            }
        }
    } // End of: setFileProcessor() method



    public FiveDImageDataProcessor getFileProcessor()
    {
        ProcessingStage sourceStage = this.getProcessingStage(IMAGE_SOURCE_STAGE);
        // Assumes the source stage exists and that its first processor is a
        // FiveDImageDataProcessor.
        return (FiveDImageDataProcessor)sourceStage.getDataProcessor(0);
    } // End of: getFileProcessor() method



    public void set5DImage(FiveDImage image)
    {
        // A FiveDImage is passed straight to setFileProcessor, so it is itself the source data
        // processor. A null image empties the source stage and leaves the data set key ID
        // unchanged. The chain is reinitialized in either case.
        m_5DImage = image;

        // Defensive programming
        if (m_5DImage != null)
        {
            // The data set key ID becomes the image's reference name.
            this.setDataSetKeyID(image.getReferenceName());
        }

        // tell our source processor to load the image
        setFileProcessor(image);

        // build up from the source processor
        initializeProcessingChain(true);
    } // End of: set5DImage method



    /**
     * Adds a data processor as the new data source, it is either the data processor for the composite image or the tiff
     * image data processor
     * 
     * @param dataProcessor
     */
    public void setSourceDataProcessor(FiveDImageDataProcessor dataProcessor)
    {
        // 0. Set the data key id to the id of the data processor
        // - because this can be used to verify image selected
        // 1. Remove the old composite image data processor
        // 2. Add new selected data processor to the IMAGE_SOURCE_STAGE
        // 3. Set the 5d image member.

        // 0. Set the data key id from the new data processor
        setDataSetKeyID(dataProcessor.getDataSetKeyID());

        // 1. Remove the old composite image data processor
        removeStageDataProcessors(IMAGE_SOURCE_STAGE);

        // 2. Add new selected data processor to the IMAGE_SOURCE_STAGE
        addDataProcessor(dataProcessor, IMAGE_SOURCE_STAGE);

        // Build up from the source processor we just added
        initializeProcessingChain(1, true);

        // dataProcessor must be non-null, because it is dereferenced first. m_5DImage is updated
        // only after reinitialization, so anything run during initializeProcessingChain still sees
        // the previous image.
        m_5DImage = dataProcessor.getDestinationImage();
    } // End of: setSourceDataProcessor() method



    public FiveDImage get5DImage()
    {
        return m_5DImage;
    } // End of: get5DImage() method



    /**
     * @param histogramMin
     * @param histogramMax
     * @param histogramGamma
     */
    public boolean setScalingAttributes(int channel, float histogramMin, float histogramMax, float histogramGamma)
    {
        // Success here only means a scaling processor was found. Unlike setScalingMinMaxGamma, the
        // processor's own result is not returned.
        boolean success = false;

        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            imagePixelScalingProcessor.setScalingMinMaxGamma(channel, histogramMin, histogramMax, histogramGamma);
            success = true;
        }

        return success;
    } // End of: setScalingAttributes() method



    /**
     * @param channel
     * @param histogramMin
     * @return
     */
    public boolean setScalingMin(int channel, float histogramMin)
    {
        boolean success = false;

        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            success = imagePixelScalingProcessor.setScalingMin(channel, histogramMin);
        }

        return success;
    } // End of: setScalingMin() method



    /**
     * @param channel
     * @return
     */
    public float getScalingMin(int channel)
    {
        // NaN signals that there is no scaling processor. Callers must test with Float.isNaN,
        // because NaN compares unequal to everything, itself included.
        float min = Float.NaN;

        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            min = imagePixelScalingProcessor.getScalingMin(channel);
        }

        return min;
    } // End of: getScalingMin() method



    /**
     * @param channel
     * @param histogramMax
     * @return
     */
    public boolean setScalingMax(int channel, float histogramMax)
    {
        boolean success = false;

        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            success = imagePixelScalingProcessor.setScalingMax(channel, histogramMax);
        }

        return success;
    } // End of: setScalingMax() method



    /**
     * @param channel
     * @return
     */
    public float getScalingMax(int channel)
    {
        // Like getScalingMin, this returns NaN when there is no scaling processor.
        float max = Float.NaN;

        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            max = imagePixelScalingProcessor.getScalingMax(channel);
        }

        return max;
    } // End of: getScalingMax() method



    /**
     * @param channel
     * @param histogramGamma
     * @return
     */
    public boolean setScalingGamma(int channel, float histogramGamma)
    {
        boolean success = false;

        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            success = imagePixelScalingProcessor.setScalingGamma(channel, histogramGamma);
        }

        return success;
    } // End of: setScalingGamma() method



    /**
     * @param channel
     * @return
     */
    public float getScalingGamma(int channel)
    {
        // Like getScalingMin, this returns NaN when there is no scaling processor.
        float gamma = Float.NaN;

        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            gamma = imagePixelScalingProcessor.getScalingGamma(channel);
        }

        return gamma;
    } // End of: getScalingGamma() method



    /**
     * @param channel
     * @param histogramMin
     * @param histogramMax
     * @param histogramGamma
     */
    public boolean setScalingMinMaxGamma(int channel, float histogramMin, float histogramMax, float histogramGamma)
    {
        boolean success = false;

        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            success = imagePixelScalingProcessor.setScalingMinMaxGamma(channel, histogramMin, histogramMax, histogramGamma);
        }

        return success;
    } // End of: setScalingMinMaxGamma() method



    /**
     * @param newFloor
     */
    public void setScalingFloor(float newFloor)
    {
        // Without a scaling processor this call has no effect and reports nothing.
        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            imagePixelScalingProcessor.setFloor(newFloor);
        }
    } // End of: setScalingFloor method



    /**
     * @param newCeiling
     */
    public void setScalingCeiling(float newCeiling)
    {
        // Without a scaling processor this call has no effect and reports nothing.
        ImagePixelScalingProcessor imagePixelScalingProcessor = (ImagePixelScalingProcessor)this.getScalingProcessor();

        if (imagePixelScalingProcessor != null)
        {
            imagePixelScalingProcessor.setCeiling(newCeiling);
        }
    } // End of: setScalingCeiling() method



    /**
     * Each stage is expected to hold its processor at index 0. Only this lookup warns when its
     * stage is missing; the render and cropping lookups return null silently.
     */
    public DataProcessor getScalingProcessor()
    {
        DataProcessor dataProcessor = null;

        ProcessingStage processingStage = this.getProcessingStage(SCALING_STAGE);

        if (processingStage != null)
        {
            dataProcessor = processingStage.getDataProcessor(0);
        }
        else
        {
            Debug.warn(this, "getScalingProcessor() - Scaling Processor is null");
        }

        return dataProcessor;
    } // End of: getScalingProcessor() method



    public DataProcessor getRenderProcessor()
    {
        DataProcessor dataProcessor = null;

        ProcessingStage processingStage = this.getProcessingStage(RENDER_STAGE);

        if (processingStage != null)
        {
            dataProcessor = processingStage.getDataProcessor(0);
        }

        return dataProcessor;
    } // End of: getRenderProcessor() method



    public DataProcessor getCroppingProcessor()
    {
        DataProcessor dataProcessor = null;

        ProcessingStage processingStage = this.getProcessingStage(CROPPING_STAGE);

        if (processingStage != null)
        {
            dataProcessor = processingStage.getDataProcessor(0);
        }

        return dataProcessor;
    } // End of: getCroppingProcessor() method



    @Override
    public Object clone()
    {
        FiveDImageProcessingChain imageProcessingChain = null;

        try
        {
            // The copy's m_5DImage is pointed at the processor in the same stage and position as
            // the original image, so the clone does not share its source with this chain. If
            // super.clone throws, null is returned.
            imageProcessingChain = (FiveDImageProcessingChain)super.clone();

            if (m_5DImage != null)
            {
                Vector theStages = this.getProcessingStages();
                int numberOfStages = theStages.size();
                DataProcessor currentDataProcessor = null;
                Vector stageProcessors = null;
                int numberOfStageProcessors = 0;

                // For each of our stages in the processing chain, find the
                // file source data processor that this image processing chain is dependent
                // upon.
                for (int stage = 0; stage < numberOfStages; stage++)
                {
                    // Get the stages data processors and process them one by one while
                    // we are looking for the one that matches our original guy ...
                    stageProcessors = ((ProcessingStage)theStages.elementAt(stage)).getDataProcessors();
                    numberOfStageProcessors = stageProcessors.size();

                    for (int processor = 0; processor < numberOfStageProcessors; processor++)
                    {
                        currentDataProcessor = (DataProcessor)stageProcessors.elementAt(processor);

                        // This is an identity match, not equals. The break only leaves the current
                        // stage, so a match in a later stage overwrites an earlier one. If there
                        // is no match, the field keeps whatever super.clone copied.
                        if (currentDataProcessor == m_5DImage)
                        {
                            // If we encountered our data processor we want the new simulated
                            // one
                            imageProcessingChain.m_5DImage = (FiveDImage)imageProcessingChain.getProcessingStage(stage).getDataProcessor(processor);

                            // Leave this stage's processor loop
                            break;
                        }
                    }
                }
            }
            else
            {
                imageProcessingChain.m_5DImage = null;
            }
        }
        catch (Exception cloneException)
        {}

        return (imageProcessingChain);
    } // End of: clone() method



    @Override
    public Object clone(int sourceStageIndex, int fileDataProcessorIndex)
    {
        ProcessingChain imageProcessingChain = null;

        try
        {
            // Same source remapping as clone(), applied to the copy made with the given source
            // stage and processor indices.
            imageProcessingChain = (FiveDImageProcessingChain)super.clone(sourceStageIndex, fileDataProcessorIndex);

            if (m_5DImage != null)
            {
                Vector<ProcessingStage> theStages = this.getProcessingStages();
                int numberOfStages = theStages.size();
                DataProcessor currentDataProcessor = null;
                Vector stageProcessors = null;
                int numberOfStageProcessors = 0;

                // For each of our stages in the processing chain, find the
                // file source data processor that this image processing chain is dependent
                // upon.
                for (int stage = 0; stage < numberOfStages; stage++)
                {
                    // Get the stages data processors and process them one by one while
                    // we are looking for the one that matches our original guy ...
                    stageProcessors = theStages.elementAt(stage).getDataProcessors();
                    numberOfStageProcessors = stageProcessors.size();

                    for (int processor = 0; processor < numberOfStageProcessors; processor++)
                    {
                        currentDataProcessor = (DataProcessor)stageProcessors.elementAt(processor);

                        if (currentDataProcessor == m_5DImage)
                        {
                            // If we encountered our data processor we want the new simulated
                            // one
                            ((FiveDImageProcessingChain)imageProcessingChain).m_5DImage = (FiveDImage)imageProcessingChain.getProcessingStage(stage).getDataProcessor(processor);

                            // Leave this stage's processor loop
                            break;
                        }
                    }
                }
            }
            else
            {
                ((FiveDImageProcessingChain)imageProcessingChain).m_5DImage = null;
            }
        }
        catch (Exception cloneException)
        {}

        return (imageProcessingChain);
    } // End of: clone() method



    /**
     * We examine the processor chain to extract and return the FileDataProcessor which is the quantitative image in
     * this chain...
     * 
     * @return
     */
    public FiveDImageDataProcessor getQuantitativeDataProcessor()
    {
        FiveDImageDataProcessor quantitativeImageDataProcessor = null;

        // Get the scaling processor ... its predecessor should be our quantitative FiveDImage
        ProcessingStage processingStage = this.getProcessingStage(SCALING_STAGE);

        if (processingStage != null)
        {
            // The quantitative processor is the first processor of the stage returned by
            // getPredecessor() of the scaling stage. The cast throws ClassCastException if that
            // processor is not a FiveDImageDataProcessor.
            processingStage = processingStage.getPredecessor();

            if (processingStage != null)
            {
                DataProcessor dataProcessor = processingStage.getDataProcessor(0);

                if (dataProcessor != null)
                {
                    quantitativeImageDataProcessor = (FiveDImageDataProcessor)dataProcessor;
                }
            }
        }

        return (quantitativeImageDataProcessor);
    } // End of: getQuantitativeDataProcessor() method



    public FiveDImage getQuantitativeImage()
    {
        FiveDImage quantitativeImage = null;

        FiveDImageDataProcessor quantitativeImageDataProcessor = this.getQuantitativeDataProcessor();

        if (quantitativeImageDataProcessor != null)
        {
            // This is null when there is no scaling stage, no predecessor stage, or no processor
            // in it.
            quantitativeImage = quantitativeImageDataProcessor.getDestinationImage();
        }

        return (quantitativeImage);
    } // End of: getQuantitativeImage() method

} // End of: FiveDImageProcessingChain class
