/*
 * Static helpers that decide whether an image stack can be shown in the volume viewer and which
 * channel to show first. get3DMode sorts a stack's channels by their image mode names into a
 * ThreeDMode, and the other two methods build on it. validateImageStack runs its checks in a fixed
 * order and returns at the first failure, so its list holds at most one message and is empty when
 * the stack passes.
 */
package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

import java.util.ArrayList;
import java.util.List;

/**
 * VolumeViewerUtils
 * This class contains some utility classes for use with the Volume Viewer
 * 
 */
public class VolumeViewerUtils {    

///////////////////////////////////////////////////////////////////////////////////////////////////
// Static methods
///////////////////////////////////////////////////////////////////////////////////////////////////

    public static VolumeViewerResources.ThreeDMode get3DMode(List<Wavelength> wavelengths) {
        // A channel whose mode matches neither 3D type leaves the result unchanged, and an empty
        // list returns NONE. For example, modes [3D, other, decon] step from THREE_D to THREE_D
        // and then to THREE_D_MIXED.
        VolumeViewerResources.ThreeDMode result = VolumeViewerResources.ThreeDMode.NONE;
        // The assert runs only when assertions are enabled. Otherwise a null list throws
        // NullPointerException at the loop below.
        assert(wavelengths != null);
        for(Wavelength w : wavelengths) {
            String useImageModeName = w.getImageModeName();
            boolean is3d = ImageModeConfig.isMatchingAndValid(useImageModeName, 
                    ImageModeConfig.IMAGE_TYPE_3D);
            boolean isDecon = ImageModeConfig.isMatchingAndValid(useImageModeName, 
                    ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);

            // is3d is tested first, so a name matching both types is counted as plain 3D.
            if(is3d) {
                if(result == VolumeViewerResources.ThreeDMode.NONE) {
                    result = VolumeViewerResources.ThreeDMode.THREE_D;
                } else if(result == VolumeViewerResources.ThreeDMode.THREE_D_DECON) {
                    result = VolumeViewerResources.ThreeDMode.THREE_D_MIXED;
                    // Once the mode is MIXED, no later channel can change it, so the loop stops
                    // early.
                    break;
                }
            } else if(isDecon) {
                if(result == VolumeViewerResources.ThreeDMode.NONE) {
                    result = VolumeViewerResources.ThreeDMode.THREE_D_DECON;
                } else if(result == VolumeViewerResources.ThreeDMode.THREE_D) {
                    result = VolumeViewerResources.ThreeDMode.THREE_D_MIXED;
                    break;
                }
            }            
        }
        return result;        
    }
        
    public static List<String> validateImageStack(ImageStack imageStack) {
        List<String> errorMsgs = new ArrayList<>();
        // imageStack itself is not checked and must be non-null.
        AcquisitionProtocol protocol = imageStack.getProtocol();
        if(protocol == null) {
            errorMsgs.add("No protocol defined in image stack");
            return errorMsgs;
        }
         List<Wavelength> wlens = protocol.getWavelengths();
         if(wlens == null) {
             errorMsgs.add("No channels defined in image stack");
             return errorMsgs;            
         }
         // At least one channel should have a 3D image mode
         VolumeViewerResources.ThreeDMode mode = get3DMode(wlens);
         // When the mode is NONE, no channel has a valid 3D or 3D deconvolution image mode.
         if(mode == VolumeViewerResources.ThreeDMode.NONE) {
             errorMsgs.add("No 3D channels defined in image stack");
             return errorMsgs;            
         }
         if(protocol.getPlateMap() == null || 
                protocol.getPlateMap().getZdimensionsParameters() == null) {
             errorMsgs.add("Z Dimension Parameters cannot be accessed in image stack");
             return errorMsgs;            
         }
         // This count uses Wavelength.is3D(), which is a different test from the image mode name
         // matching that get3DMode uses.
         int num_3D_channels = 0;
         for(Wavelength w : wlens) {
             if(w.is3D()) {
               num_3D_channels++;
             }
         }
        // More than one 3D channel requires linked 3D params
        if(num_3D_channels > 1 && !protocol.getPlateMap().
                getZdimensionsParameters().isLinked()) {
            // A single 3D channel passes this check whether or not the parameters are linked.
            errorMsgs.add("The image stack does not have Link 3D params == true");
            return errorMsgs;            
        }
        // At least 4 Z sections required
        if(protocol.getPlateMap().getZdimensionsParameters().getNumber_of_slices() < 4) {
            // Three slices fail this check and four pass it.
            errorMsgs.add("Volume viewing requires at least four Z slices");
            return errorMsgs;            
        }        
        // This is reached only when every check has passed, so the list is empty.
        return errorMsgs;        
    }   
    

    public static Integer findFirstValidChannel(List<Wavelength> wavelengths) {
        // The mode is computed over the whole list first, which decides which kind of channel
        // qualifies. In MIXED mode either kind does, in THREE_D only plain 3D, and in
        // THREE_D_DECON only deconvolved. For example, [decon at index 2, 3D at index 5] gives
        // MIXED and returns 2.
        VolumeViewerResources.ThreeDMode mode3D = VolumeViewerUtils.get3DMode(wavelengths);
        for(Wavelength w : wavelengths) {
            String imageModeName = w.getImageModeName();
            boolean is3d = ImageModeConfig.isMatchingAndValid(imageModeName, 
                    ImageModeConfig.IMAGE_TYPE_3D);
            boolean isDecon = ImageModeConfig.isMatchingAndValid(imageModeName, 
                    ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);

            if(((mode3D == VolumeViewerResources.ThreeDMode.THREE_D) ||
                  (mode3D == VolumeViewerResources.ThreeDMode.THREE_D_MIXED)) && is3d) {
                // This returns the channel's own index from getIndex, not its position in the
                // list.
                return w.getIndex();
            } else if(((mode3D == VolumeViewerResources.ThreeDMode.THREE_D_DECON) ||
                  (mode3D == VolumeViewerResources.ThreeDMode.THREE_D_MIXED)) && isDecon) {
                // When no channel qualifies, including an empty list where the mode is NONE, the
                // loop ends and the method returns 0, whether or not a channel with index 0 is in
                // the list.
                return w.getIndex();
            }
        }
        // Default is to return channel zero
        return 0;
    }     

} // END class VolumeViewerUtils
