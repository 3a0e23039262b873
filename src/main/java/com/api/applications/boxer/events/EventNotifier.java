package com.api.applications.boxer.events;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.LaserAutoFocus;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.listeners.BinningListener;
import com.api.applications.boxer.listeners.CameraRoiListener;
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.ChannelsListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.DataReviewListener;
import com.api.applications.boxer.listeners.DeviceListener;
import com.api.applications.boxer.listeners.HwafListener;
import com.api.applications.boxer.listeners.ImageStackConfigListener;
import com.api.applications.boxer.listeners.Link3DListener;
import com.api.applications.boxer.listeners.LockStateModifiedListener;
import com.api.applications.boxer.listeners.MainFrameListener;
import com.api.applications.boxer.listeners.NameListener;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.listeners.PerformancePropertyListener;
import com.api.applications.boxer.listeners.PixelSizeListener;
import com.api.applications.boxer.listeners.PlateMapListener;
import com.api.applications.boxer.listeners.PlateViewEventListener;
import com.api.applications.boxer.listeners.PolychroicListener;
import com.api.applications.boxer.listeners.ProtocolLoadedListener;
import com.api.applications.boxer.listeners.SwafListener;
import com.api.applications.boxer.listeners.TimeScheduleListener;
import com.api.applications.boxer.listeners.UIModeListener;
import com.api.applications.boxer.listeners.ZListener;
import com.api.applications.boxer.listeners.ZStepListener;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;

/**
 * Implements an event listener and notification mechanism.
 */
public class EventNotifier extends Component
{
    //event- they MUST be identical to the property name they are associated with
    public static final String NAME_PROPERTY = "protocol.name";
    /**
     * Each constant is used as an exact map key. A listener registered under one key only hears
     * the notify methods that look up that same key, so keys with a shared prefix, such as
     * "protocol.channels" and "protocol.channels.channel_modified", never overlap.
     */
    public static final String DEVICE_PROPERTY = "protocol.device";
    public static final String PLATE_MAP_PROPERTY = "protocol.plate_map";
    public static final String PLATE_VIEW_PROPERTY = "plate.view.event";
    /**
     * Shared by notifyObjectiveLensChanged and notifySacCollarChanged. Listeners tell the two
     * apart by the event's Reason.
     */
    public static final String OBJECTIVE_LENS_PROPERTY = "protocol.objectiveLensInfo";
    public static final String POLYCHROIC_PROPERTY = "protocol.polychroic";
    public static final String BINNING_PROPERTY = "protocol.binning";
    public static final String CAMERAROI_PROPERTY = "protocol.roi";
    public static final String CHANNELS_PROPERTY = "protocol.channels";
    public static final String CHANNEL_MODIFIED_PROPERTY = "protocol.channels.channel_modified";
    /**
     * Shared by notifyHwafChanged and notifyHwafOffsetEnabled, so one HwafListener registration
     * receives both kinds of call.
     */
    public static final String HWAF_PROPERTY = "protocol.hwaf";
    public static final String SWAF_PROPERTY = "protocol.swaf";
    public static final String LINK_3D_PROPERTY = "protocol.link_3d";
    public static final String TIME_SERIES_PROPERTY = "protocol.time_series";
    //associated with when a lock changes state.
    public static final String LOCK_STATE_PROPERTY = "protocol.lock";
    public static final String PERFORMANCE_PROPERTY = "performance";
    public static final String CURRENT_PROTOCOL_PROPERTY = "protocol.protocol";
    public static final String PROTOCOL_LOADED_PROPERTY = "protocol.loaded";
    public static final String CURRENT_CHANNEL_PROPERTY = "channelmodel.channel";
    public static final String ZSTEP_PROPERTY = "zmodel.zstep";
    public static final String Z_PROPERTY = "zmodel.z";
    public static final String IMAGE_STACK_CONFIG_PROPERTY = "imagestack.config";
    public static final String MAINFRAME_REQUEST_PROPERTY = "mainframe.request";
    public static final String PIXEL_SIZE_PROPERTY = "camera.pixel_size";
	public static final String DATAREVIEW_REQUEST_PROPERTY = "data_review.request";
    public static final String UIMODE_PROPERTY = "ui.mode";
    
	// member variables
    private static HashMap<String,ArrayList<EventListener>> s_ListenerMap = new HashMap<String,ArrayList<EventListener>>();
    /**
     * Global switch checked by every notify method; it starts true. While it is false,
     * notifications are dropped rather than queued, so nothing is replayed when it is turned back
     * on.
     */
    private static boolean s_IsNotifying = true;
    
    //the singleton instance
    private static EventNotifier s_Instance = new EventNotifier();

    /**
     * Singleton accessor method
     * @return The singleton instance
     */
    public static EventNotifier getInstance()
    {
        // Created eagerly in the static initializer. Every field and every register or notify
        // method is static, so the instance holds no state of its own.
        return s_Instance;
    }
    
    /**
     * Private constructor to prevent instantiation.
     */
    private EventNotifier()
    {
    }
    
    /**
     * @return true if the notifier can be called with events.
     */
    public static boolean isNotifying()
    {
        return s_IsNotifying;
    }

    /**
     * Turns notification on or off for every property at once. A caller that suspends it around a
     * batch of changes must send any needed notifications itself after re-enabling it.
     */
    public static void setNotifying(boolean isNotifying)
    {
        s_IsNotifying = isNotifying;
    }

	/**
	 * Adds the specified listener to the list of listeners by property name.
	 * @param property_name the property name.
	 * @param listener the listener to add.
	 */
	public static void addPropertyListener(String property_name, EventListener listener)
	{
		// Appends to the end. The same listener may be added more than once and is then called
		// once per registration.
		addPropertyListener(property_name, listener, -1);
	}
	
	/**
	 * Adds the specified listener to the list of listeners by property name at the specified index.
	 * @param property_name the property name.
	 * @param listener the listener to add.
	 * @param index an optional location in the list to place the listener.  enter negative to put at end.
	 */
	public static void addPropertyListener(String property_name, EventListener listener, int index)
	{
		// The list is created on first registration and is kept even after its last listener is
		// removed.
		ArrayList<EventListener> listeners = s_ListenerMap.get(property_name);
		if (listeners == null){
			listeners = new ArrayList<EventListener>();
			s_ListenerMap.put(property_name, listeners);
		}
		if (index < 0){
			index = listeners.size();
		}
		// An index greater than the current size makes ArrayList.add throw
		// IndexOutOfBoundsException. Index 0 puts the listener first in notification order.
		listeners.add(index, listener);
	}

	/**
	 * Removes the specified listener from the list of listeners by property name.
	 * @param property_name the property name.
	 * @param listener the listener to remove.
	 */
	public static void removePropertyListener(String property_name, EventListener listener)
	{
		ArrayList<EventListener> listeners = s_ListenerMap.get(property_name);
		if (listeners != null){
			if (listeners.contains(listener)){
				// Removes only the first matching registration, found by equals, so a listener
				// added twice stays registered once. Unknown property names and unregistered
				// listeners are ignored.
				listeners.remove(listener);
			}
		}
	}
	
	/**
	 * Notify the listeners that the current protocol has changed
	 * @param protocol The protocol that was changed.
	 */
	public static void notifyCurrentProtocolChanged(AcquisitionProtocol protocol)
	{
		// Pattern shared by all notify methods: do nothing when notification is off or no list
		// exists for the key, otherwise call the listeners in list order.
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(CURRENT_PROTOCOL_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(CURRENT_PROTOCOL_PROPERTY);
				// A listener must not add or remove listeners for this same property from inside
				// its callback, because the for-each iterator would then throw
				// ConcurrentModificationException. An exception from any listener stops delivery
				// to the listeners after it.
				for(EventListener listener : listeners){
					// The assert only runs with assertions enabled. Without them, a listener
					// registered under the wrong key fails at the cast below with
					// ClassCastException.
					assert(listener instanceof CurrentProtocolListener);
					// A fresh event is built for each listener, so one listener never receives the
					// event object another listener was given. The protocol is passed both as the
					// event source and as the payload.
					CurrentProtocolEvent cpEvent = new CurrentProtocolEvent(protocol, protocol);
					CurrentProtocolListener cpListener = (CurrentProtocolListener)listener;
					cpListener.protocolChange(cpEvent);
				}
			}
		}
	}
	
	/**
	 * Notify the listeners that the current channel has changed
	 * @param wavelength the new channel.
	 */
	public static void notifyCurrentChannelChanged(Wavelength wavelength)
	{
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(CURRENT_CHANNEL_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(CURRENT_CHANNEL_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof CurrentChannelListener);
					CurrentChannelEvent cpEvent = new CurrentChannelEvent(wavelength);
					CurrentChannelListener cpListener = (CurrentChannelListener)listener;
					cpListener.currentChannelChange(cpEvent);
				}
			}
		}
	}
	
	/**
	 * Notify event listeners that a channel within the specified protocol has changed
	 * @param protocol The protocol that owns the channel that has changed.
	 * @param wavelength The wavelength of the channel that has changed, else the current wavelength.
	 */
	public static void notifyChannelModified(AcquisitionProtocol protocol, Wavelength wavelength)
	{
		// The reason defaults to UNSPECIFIED.
		notifyChannelModified(protocol, wavelength, ChannelModifiedEvent.Reason.UNSPECIFIED);
	}
	
	/**
	 * Notify event listeners that a channel within the specified protocol has changed
	 * @param protocol The protocol that owns the channel that has changed.
	 * @param wavelength The wavelength of the channel that has changed, else the current wavelength.
	 * @param reason explains the reason behind the channel modification.
	 */
	public static void notifyChannelModified(AcquisitionProtocol protocol, Wavelength wavelength, ChannelModifiedEvent.Reason reason)
	{
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(CHANNEL_MODIFIED_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(CHANNEL_MODIFIED_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof ChannelModifiedListener);
					ChannelModifiedEvent chevent = new ChannelModifiedEvent(protocol, wavelength, reason);
					ChannelModifiedListener cpListener = (ChannelModifiedListener)listener;
					cpListener.channelModified(chevent);
				}
			}
		}
	}

	/**
	 * Notify event listeners that the lock state of a specified protocol has changed. 
	 * @param protocol the protocol to which the lock state was associated, else null.
	 * @param reason explains the reason behind the lock state change.
	 */
	public static void notifyProtocolLockStateModified(AcquisitionProtocol protocol, LockStateModifiedEvent.Reason reason)
	{
		// protocol may be null according to the doc, and it is passed through unchanged; the event
		// is still delivered.
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(LOCK_STATE_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(LOCK_STATE_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof LockStateModifiedListener);
					LockStateModifiedEvent lgEvent = new LockStateModifiedEvent(protocol, reason);
					LockStateModifiedListener lgListener = (LockStateModifiedListener)listener;
					lgListener.lockStateModified(lgEvent);
				}
			}
		}
	}
	
	/**
	 * Notify the listeners that the performance property has changed
	 * @param key The property that has changed
	 * @param value The new value
	 */
	public static void notifyPerformancePropertyChanged(String key, Object value)
	{
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(PERFORMANCE_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(PERFORMANCE_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof PerformancePropertyListener);
					PerformancePropertyEvent cpEvent = new PerformancePropertyEvent(key, value);
					PerformancePropertyListener cpListener = (PerformancePropertyListener)listener;
					cpListener.performancePropertyChange(cpEvent);
				}
			}
		}
	}

	/**
	 * Notify event listeners that the z property has changed.
	 * @param z - The new z value
	 */
	public static void notifyZChanged(Double z)
	{
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(Z_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(Z_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof ZListener);
					ZEvent zEvent = new ZEvent(z);
					ZListener zListener = (ZListener)listener;
					zListener.zChange(zEvent);
				}
			}
		}
	}

	/**
	 * Notify event listeners that the zstep property has changes.
	 * @param zstep - The new z step value
	 */
	public static void notifyZStepChanged(Double zstep)
	{
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(ZSTEP_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(ZSTEP_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof ZStepListener);
					ZStepEvent zstepEvent = new ZStepEvent(zstep);
					ZStepListener zStepListener = (ZStepListener)listener;
					zStepListener.zstepChange(zstepEvent);
				}
			}
		}
	}
	
	/**
	 * Notify UI modules that the UI mode has changed.
	 * @param mode the new UI mode.
	 */
	public static void notifyUIModeChanged(UIModeListener.UIMode mode)
	{
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(UIMODE_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(UIMODE_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof UIModeListener);
					UIModeEvent uimodeEvent = new UIModeEvent(mode);
					UIModeListener uimodeListener = (UIModeListener)listener;
					uimodeListener.uiModeChange(uimodeEvent);
				}
			}
		}
	}

	/**
	 * Notify the listeners that a new device has been appliced to a given acquisition protocol.
	 * @param protocol
	 * @param old_device the device being replaced
	 * @param new_device a new mounted or dismounted device
	 * @param is_mounted is true when "new_device" is actually mounted. False when dismounted.
	 */
	public static void notifyDeviceChanged(AcquisitionProtocol protocol, IDevice old_device, IDevice new_device, boolean is_mounted)
	{
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(DEVICE_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(DEVICE_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof DeviceListener);
					// When is_mounted is false, new_device was dismounted rather than mounted.
					DeviceEvent dpEvent = new DeviceEvent(protocol, protocol, old_device, new_device, is_mounted);
					DeviceListener dpListener = (DeviceListener)listener;
					dpListener.deviceChanged(dpEvent);
				}
			}
		}
	}

	/**
	 * Notify the listeners that the plate map of a given acquisition protocol has changed.
	 * @param protocol
	 * @param reason explains how the map was modified.
	 */
	public static void notifyPlateMapChanged(AcquisitionProtocol protocol, PlateMapEvent.Reason reason)
	{
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(PLATE_MAP_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(PLATE_MAP_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof PlateMapListener);
					PlateMapEvent pmEvent = new PlateMapEvent(protocol, protocol,reason);
					PlateMapListener pmListener = (PlateMapListener)listener;
					pmListener.plateMapChanged(pmEvent);
				}
			}
		}
	}
	
	/**
	 * Notify the plate view listener that an event has occurred
	 * @param changeCode Code associated with the change that occurred.
	 * @param reason Optionally explains the reason for the change.
	 * @param source Optionally, the source of the event.
	 */
	public static void notifyPlateViewEvent(Object changeCode, PlateViewEvent.Reason reason, Object source){
		// changeCode, reason and source may each be null according to the doc, and they are passed
		// to the event unchanged.
		if(s_IsNotifying){
			if(s_ListenerMap.containsKey(PLATE_VIEW_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(PLATE_VIEW_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof PlateViewEventListener);
					PlateViewEvent pvEvent = new PlateViewEvent(changeCode,reason,source);
					PlateViewEventListener pvListener = (PlateViewEventListener)listener;
					pvListener.plateViewEventGenerated(pvEvent);
				}
			}
		}
	}
	
    /**
     * Notify the listeners that the protocol name has changed
     * @param protocol - The protocol that has changed
     * @param name - The new name of the protocol
     */
    public static void notifyNameChanged(AcquisitionProtocol protocol, String name)
    {
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(NAME_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(NAME_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof NameListener);
                    NameEvent npEvent = new NameEvent(protocol, protocol, name);
                    NameListener npListener = (NameListener)listener;
                    npListener.nameChange(npEvent);
                }
            }
        }
    }

    /**
     * Notify the listeners that the a protocol has been loaded.
     * @param protocol The protocol that was loaded.
     */
    public static void notifyProtocolLoaded(AcquisitionProtocol protocol)
    {
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(PROTOCOL_LOADED_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(PROTOCOL_LOADED_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof ProtocolLoadedListener);
                    ProtocolLoadedEvent plEvent = new ProtocolLoadedEvent(protocol, protocol);
                    ProtocolLoadedListener plListener = (ProtocolLoadedListener)listener;
                    plListener.protocolLoaded(plEvent);
                }
            }
        }
    }
	
    /**
     * Notifies the listeners that a new objective has been applied to a protocol.
     * @param protocol the protocol that the objective is applied to.
     * @param info the objective according to the specified protocol.
     */
    public static void notifyObjectiveLensChanged(AcquisitionProtocol protocol, ObjectiveLensInfo info){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(OBJECTIVE_LENS_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(OBJECTIVE_LENS_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof ObjectiveListener);
                    // Shares its listener list with notifySacCollarChanged; only the Reason
                    // differs.
                    ObjectiveEvent olEvent = new ObjectiveEvent(protocol, protocol, info, ObjectiveEvent.Reason.NEW_OBJECTIVE);
                    ObjectiveListener olListener = (ObjectiveListener)listener;
                    olListener.objectiveChange(olEvent);
                }
            }
        }
    }
	
    /**
     * Notify event listeneres of a new sac collar diameter.
     * @param protocol the protocol that the objective is applied to.
     * @param info the sac collar diameter modification.  Note: only "sac collar diameter" needs to change.
     */
    public static void notifySacCollarChanged(AcquisitionProtocol protocol, ObjectiveLensInfo info)
	{
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(OBJECTIVE_LENS_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(OBJECTIVE_LENS_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof ObjectiveListener);
                    // Same listener list and callback as notifyObjectiveLensChanged.
                    // NEW_SAC_COLLAR tells listeners that only the collar diameter in info is
                    // meant to have changed.
                    ObjectiveEvent olEvent = new ObjectiveEvent(protocol, protocol, info, ObjectiveEvent.Reason.NEW_SAC_COLLAR);
                    ObjectiveListener olListener = (ObjectiveListener)listener;
                    olListener.objectiveChange(olEvent);
                }
            }
        }
    }
	
    /**
     * Notify event listeners that a new polychroic has been applied to a given protocol.
     * @param protocol the protocol with the new polychroic.
     * @param info the new polychroic associated with the based on the specified protocol.
     */
    public static void notifyPolychroicChanged(AcquisitionProtocol protocol, Polychroic info){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(POLYCHROIC_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(POLYCHROIC_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof PolychroicListener);
                    PolychroicEvent olEvent = new PolychroicEvent(protocol, protocol, info);
                    PolychroicListener olListener = (PolychroicListener)listener;
                    olListener.polychroicChange(olEvent);
                }
            }
        }
    }
	
    /**
     * Notify event listeners that a new binning scale has been applied to a given protocol.
     * @param protocol the protocol with the new binning scale.
     * @param binning the new binning scale based on the specified protocol.
     */
    public static void notifyBinningChanged(AcquisitionProtocol protocol, int binning){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(BINNING_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(BINNING_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof BinningListener);
                    BinningEvent bEvent = new BinningEvent(protocol, protocol, binning);
                    BinningListener bListener = (BinningListener)listener;
                    bListener.binningChange(bEvent);
                }
            }
        }
    }

    /**
     * Notify event listeners that a new region of interest has been applied to a given protocol.
     * @param protocol the protocol with the new region of interest.
     * @param settings the new region of interest associated with the specified protocol.
     */
    public static void notifyRoiChanged(AcquisitionProtocol protocol, CameraRoiSettings settings){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(CAMERAROI_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(CAMERAROI_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof CameraRoiListener);
                    CameraRoiEvent bEvent = new CameraRoiEvent(protocol, protocol, settings);
                    CameraRoiListener bListener = (CameraRoiListener)listener;
                    bListener.cameraRoiChange(bEvent);
                }
            }
        }
    }

    /**
     * Notify event listeners that the link 3D setting of a given protocol has changed.
     * @param protocol the protocol with the new link 3D calibration.
     */
    public static void notifyLink3DChanged(AcquisitionProtocol protocol){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(LINK_3D_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(LINK_3D_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof Link3DListener);
                    // The event carries only the protocol, with no separate value for the new
                    // setting.
                    Link3DEvent l3ev = new Link3DEvent(protocol);
                    Link3DListener bListener = (Link3DListener)listener;
                    bListener.link3DChanged(l3ev);
                }
            }
        }
    }

    /**
     * Notify event listeners that the camera's pixel size has changed.
     * @param pixel_size the dimension of the pixel.
     */
    public static void notifyPixelSizeChanged(Double pixel_size)
    {
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(PIXEL_SIZE_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(PIXEL_SIZE_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof PixelSizeListener);
                    PixelSizeEvent pevent = new PixelSizeEvent(pixel_size);
                    PixelSizeListener pListener = (PixelSizeListener)listener;
                    pListener.pixelSizeChanged(pevent);
                }
            }
        }
    }

    /**
     * Notify event listeners that a channels have been added or removed to a given protocol.
     * @param protocol the protocol whose channels have changed.
     * @param wavelengths the new collection of channels based on the specified protocol.
     */
    public static void notifyChannelsChanged(AcquisitionProtocol protocol, List<Wavelength> wavelengths){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(CHANNELS_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(CHANNELS_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof ChannelsListener);
                    ChannelsEvent bEvent = new ChannelsEvent(protocol, protocol, wavelengths);
                    ChannelsListener bListener = (ChannelsListener)listener;
                    bListener.channelsChange(bEvent);
                }
            }
        }
    }

    /**
     * Notify event listeners that a channel has been added or removed for the current protocol.
     */
    public static void notifyChannelsChanged(){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(CHANNELS_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(CHANNELS_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof ChannelsListener);
					// The current protocol is read again for each listener, so a listener that
					// switches the current protocol changes what later listeners receive. It must
					// be non-null here, because getWavelengths is called on it without a check.
					AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
					List<Wavelength> wavelengths = protocol.getWavelengths();
                    ChannelsEvent bEvent = new ChannelsEvent(protocol, protocol, wavelengths);
                    ChannelsListener bListener = (ChannelsListener)listener;
                    bListener.channelsChange(bEvent);
                }
            }
        }
    }

    /**
     * Notify event listeners that Hardware Autofocus has changed.
     * @param protocol the acquisition protocol.
	 * @param laf the new LAF reference.
     */
    public static void notifyHwafChanged(AcquisitionProtocol protocol, LaserAutoFocus laf){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(HWAF_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(HWAF_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof HwafListener);
                    // This path always reports DisabledReason.NONE. Disabled reasons are only sent
                    // through notifyHwafOffsetEnabled.
                    HwafEvent hwafEvent = new HwafEvent(protocol, protocol, laf, HwafEvent.DisabledReason.NONE);
                    HwafListener bListener = (HwafListener)listener;
                    bListener.hwafChanged(hwafEvent);
                }
            }
        }
    }

    /**
     * Notify event listeners that Software Autofocus has changed.
     * @param protocol the acquisition protocol.
	 * @param swaf the new autofocus reference.
     */
    public static void notifySwafChanged(AcquisitionProtocol protocol, SoftwareAutoFocus swaf){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(SWAF_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(SWAF_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof SwafListener);
                    SwafEvent swafEvent = new SwafEvent(protocol, protocol, swaf);
                    SwafListener bListener = (SwafListener)listener;
                    bListener.swafChanged(swafEvent);
                }
            }
        }
    }

	/**
	 * Notify event listeners that the Z offset property of the hardware autofocus has changed.
	 * @param reason - why the offset was disabled, or DisabledReason.NONE.
	 */
    public static void notifyHwafOffsetEnabled(HwafEvent.DisabledReason reason){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(HWAF_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(HWAF_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof HwafListener);
					// Uses the current protocol. When there is none, every listener is skipped
					// without notice.
					AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
					if (protocol != null){
						// The event carries a null LaserAutoFocus, so listeners must not read it
						// in hwafOffsetEnabled.
						HwafEvent hwafEvent = new HwafEvent(protocol, protocol, null, reason);
						HwafListener bListener = (HwafListener)listener;
						// Calls hwafOffsetEnabled, not hwafChanged, on the same HwafListener
						// registrations.
						bListener.hwafOffsetEnabled(hwafEvent);
					}
                }
            }
        }
    }

	/**
	 * Notify event listeners that the Time Schedule object has changed.
	 * @param protocol The protocol containing the schedule
	 * @param schedule The schedule
	 */
    public static void notifyTimeScheduleChanged(AcquisitionProtocol protocol, TimeSchedule schedule){
        if(s_IsNotifying){
            if(s_ListenerMap.containsKey(TIME_SERIES_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(TIME_SERIES_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof TimeScheduleListener);
                    TimeScheduleEvent time_event = new TimeScheduleEvent(protocol, protocol, schedule);
                    TimeScheduleListener bListener = (TimeScheduleListener)listener;
                    bListener.timeScheduleChanged(time_event);
                }
            }
        }
    }

	/**
	 * Notify event listeners that a main frame request has been made.
	 * @param request - The main frame request type
	 * @param arg1 - A generic argument for the request
	 * @param arg2 - Another generic argument for the request
	 */
    public static void notifyMainFrameRequest(int request, Object arg1, Object arg2){
		if(s_IsNotifying){
            if(s_ListenerMap.containsKey(MAINFRAME_REQUEST_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(MAINFRAME_REQUEST_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof MainFrameListener);
					// request becomes the event id; MainFrameEvent defines the known ids. arg1 and
					// arg2 are read back through getValue0 and getValue1.
					MainFrameEvent cpEvent = new MainFrameEvent(request,  arg1, arg2);
					MainFrameListener cpListener = (MainFrameListener)listener;
					cpListener.mainFrameRequest(cpEvent);
				}
			}
		}
	}

	/**
	 * Notify event listeners that a data review request has been made.
	 * @param request - The data review request type
	 * @param arg1 - A generic argument for the request
	 * @param arg2 - Another generic argument for the request
	 */
    public static void notifyDataReviewRequest(int request, Object arg1, Object arg2){
		if(s_IsNotifying){
            if(s_ListenerMap.containsKey(DATAREVIEW_REQUEST_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(DATAREVIEW_REQUEST_PROPERTY);
				for(EventListener listener : listeners){
					assert(listener instanceof DataReviewListener);
					// request becomes the event id. arg1 and arg2 are read back through the
					// event's two values in the same order.
					DataReviewEvent cpEvent = new DataReviewEvent(request,  arg1, arg2);
					DataReviewListener cpListener = (DataReviewListener)listener;
					cpListener.dataReviewRequest(cpEvent);
				}
			}
		}
	}
	
    /**
     * Notify event listeners that the image stack configuration has changed. config is passed to
     * ImageStackConfigEvent unchanged.
     */
    public static void notifyImageStackConfigChanged(int config){
            if(s_IsNotifying){
            if(s_ListenerMap.containsKey(IMAGE_STACK_CONFIG_PROPERTY)){
				ArrayList<EventListener> listeners = s_ListenerMap.get(IMAGE_STACK_CONFIG_PROPERTY);
				for(EventListener listener : listeners){
                    assert(listener instanceof ImageStackConfigListener);
                    ImageStackConfigEvent cs_event = new ImageStackConfigEvent(config);
                    ImageStackConfigListener cs_listener = (ImageStackConfigListener)listener;
                    cs_listener.imageStackConfigChanged(cs_event);
                }
            }
        }
    }
}
