/*
 * Builds rotated maximum-intensity projections of a multi-channel unsigned 16-bit volume held by
 * the model, on a background thread. run first scans each channel that has no stored intensity
 * range and records its min and max. It then splits the frame indices into three interleaved lists
 * and hands one _FrameGenerator per list to the shared thread pool, waiting for all of them. Each
 * generator casts rays through the volume at its frame's angle, samples them with bicubic
 * interpolation and keeps the brightest value per image row. The volatile m_Stop flag, set by
 * stop(), is polled throughout and unwinds work through StopException.
 */
package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.framework.util.Debug;
import com.api.iwl.util.PerfUtil;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

class _VolumeViewerThread_FrameCreator implements Runnable {

	private final VolumeViewerDataModel          m_Model;
	/**
	 * Volatile so that a stop() call from another thread is seen by run and by every pool thread
	 * that polls the flag.
	 */
	private volatile boolean                      m_Stop = false;

	/** CTOR */
	public _VolumeViewerThread_FrameCreator(final VolumeViewerDataModel model) {
		        m_Model                 =            model;
	}

	/** Requests the frame creation to stop. */
	public void stop() {             m_Stop  =  true; }

	@Override public void run() {

		try {
			final PerfUtil.PerfMark perf = PerfUtil.getMark(this);

			m_Model.setState(VolumeViewerResources.State.CREATING_FRAMES);

			if (m_Model.getJyImageStack() != null) {

				// make min/max frames
				//
				for (Integer channel : m_Model.getChannelIndices()) {

					// The sentinels start inverted so the first sample sets both; if the channel
					// data is null, these sentinels are what gets stored.
					double maximum = -Double.MAX_VALUE;
					double minimum =  Double.MAX_VALUE;

					// A channel that already has a stored range is not scanned again, so a rerun
					// only pays for new channels.
					if (m_Model.getProjectedDataMinMax(channel) != null) {
						continue; }

					final short [][][] imageChannel = m_Model.getChannelData(channel);

					if (imageChannel != null) {
						for (short [][] sArray2d : imageChannel) {
							for (short [] sArray1D : sArray2d) {
								for (short s : sArray1D) {

									// The mask reads samples as unsigned 16-bit, so a stored short
									// of -1 counts as 65535, not -1.
									int sAsInt = (int)s &0xFFFF;

									if (sAsInt >  maximum)  {  maximum = sAsInt;  }
									if (sAsInt <  minimum)  {  minimum = sAsInt;  }

									// Can be super slow, but sometimes abort
									// is necessary
									//
									if (m_Stop) {  throw new StopException();  }
								}
							}
						}
					} else {
						Debug.info(this, "Invalid image pointer. Channel=" + channel);
					}
					Point2D.Double minMaxIntensities = new Point2D.Double(minimum, maximum);  // x holds the minimum, y the maximum
					m_Model.setProjectedDataMinMax(channel, minMaxIntensities);

					perf.mark("Frame min max calculated for channel " + channel);
				}

				// Generate frames
				//
				double dz_ActualMicrons =  m_Model.getJyImageStack().getPixelSizeX();
				// dz is the z spacing in units of x pixels; for example, pixel sizes of 0.5 in x
				// and 2.0 in z give dz = 4, so one slice step spans four x pixels.
				double dz               =  m_Model.getJyImageStack().getPixelSizeZ() / dz_ActualMicrons; // anisotropy congruence

				final List<_FrameGenerator> frameGenerators = new ArrayList<_FrameGenerator>();

				// split the frames into three interleaved sets starting at the current frame
				//
				int       cf    =  m_Model.getCurrentFrame();
				final int max_f = VolumeViewerResources.NFRAMES;
				final boolean backwards = false;
				// Example with max_f = 9 and cf = 7: fArray is 7, 1, 4; fArray1 is 8, 2, 5;
				// fArray2 is 0, 3, 6. Every frame is covered exactly once, and those nearest the
				// current frame come first.
				final int [] fArray = new int [max_f / 3];
				int idx = 0;
				for (int f = 0; f < max_f; f += 3) {
					fArray[idx++] = backwards ?  (cf + max_f - f) % max_f  :  (cf + f) % max_f;}
				final int [] fArray1 = new int [fArray.length];
				final int [] fArray2 = new int [fArray.length];
				int k = 0;
				for (int f : fArray) {
					fArray1[k] = (f + 1) % max_f;
					fArray2[k] = (f + 2) % max_f;
					k++;
				}
				// The three generators get disjoint frame lists, so each frame slot in the model
				// is written by one pool thread only.
				frameGenerators.add(new _FrameGenerator(fArray, dz));
				frameGenerators.add(new _FrameGenerator(fArray1, dz));
				frameGenerators.add(new _FrameGenerator(fArray2, dz));

				// Invoke to build all frames
				//
				try {
					// invokeAll blocks until all three calls finish; an exception thrown inside
					// call is kept in its future and not rethrown here.
					ConcurrencyManager.s_ThreadPool.invokeAll(frameGenerators);
				}  catch (InterruptedException ie) {
					ie.printStackTrace();
				}

				perf.mark("Frame calculated");
			}
		} catch (StopException s) {
			Debug.info("Frame creation STOPPED");
		} catch (Exception e) {
			Debug.warn("Frame creation failed", e);
		}
		// Reached after normal completion, after a stop, and after any caught Exception, so the
		// model leaves the CREATING_FRAMES state in each of these cases.
		m_Model.setState(VolumeViewerResources.State.IDLE);
		m_Model.notifyPropertyChange("VV.status",               "Finished creating views", null);
		// -1 differs from the non-negative frame indices that the generators announce, and it is
		// sent once the whole run has ended.
		m_Model.notifyPropertyChange("VV.display_frame", new Integer(-1), null);

	}

	/** Catmull-Rom cubic interpolation of four samples at position x in [0,1]. */
	public static double getValue(double [] p, double x)
	{ return p[1] + 0.5 * x*(p[2] - p[0] + x*(2.0*p[0] - 5.0*p[1] + 4.0*p[2] - p[3] + x*(3.0*(p[1] - p[2]) + p[3] - p[0]))); }

	/** Bicubic interpolation over a 4x4 neighbourhood. */
	public class BicubicInterpolator
	{
	    /**
	     * The scratch array is shared across calls, so one instance must not be used by two
	     * threads at once; _cubicinterp creates a fresh instance for each call.
	     */
	    private double[] arr = new double[4];
	 
	    /**
	     * Each row p[i] is interpolated along its second index at y, then the four results are
	     * interpolated at x; at x = 0 and y = 0 the result is exactly p[1][1].
	     */
	    public double getValue(double p[][], double x, double y) {
	        arr[0] = _VolumeViewerThread_FrameCreator.getValue(p[0], y);
	        arr[1] = _VolumeViewerThread_FrameCreator.getValue(p[1], y);
	        arr[2] = _VolumeViewerThread_FrameCreator.getValue(p[2], y);
	        arr[3] = _VolumeViewerThread_FrameCreator.getValue(p[3], y);
	        return _VolumeViewerThread_FrameCreator.getValue(arr, x);
	    }
	}

	/** used to stop  */
	private class StopException extends Exception { /* empty */  }

	/** creates per angle frame data */
	private class _FrameGenerator implements Callable<Void>  {

		/**
		 * The frame indices this generator owns, processed in list order.
		 */
		private int [] m_FArray;
		private double m_Dz;

		/** CTOR */
		public _FrameGenerator(final int [] fArray, final double dz) { m_Dz = dz;  m_FArray = fArray; } 

		@Override public Void call() throws Exception  {

			try {
				for (int f : m_FArray) {

					double angleRadians = f * VolumeViewerResources.ROT_INC_RADS;  // 10 degrees per frame
					_createFrame(f, m_Dz, angleRadians);  // creates THE ONE FRAME

					// _createFrame swallows its own StopException, so this check is what actually
					// ends the loop after a stop.
					if (m_Stop) { throw new StopException();}

					// The model is asked to build a buffered image only for frames that don't have
					// one yet, and only then is the frame announced for display.
					if (m_Model.getBufferedFrames()[f] == null) {
						m_Model.getBufferedImage(f);
					}

					m_Model.notifyPropertyChange("VV.display_frame", new Integer(f), null);
				}
			} catch (StopException s) {
			}

			return  null;
		}

		/** Projects every channel of the volume for the given frame. */
		private void _createFrame(int frameIndex, double dz_anisotropyCongruence, double angleRadians) {

			// The angle must lie in [0, π); this is checked only when assertions are enabled.
			assert angleRadians >= 0.0  &&  angleRadians < Math.PI;

			final PerfUtil.PerfMark perf = PerfUtil.getMark(this);

			try {
				       Rectangle roi = m_Model.getROI();
				final  double    mx  = roi.getCenterX();
				final  double    _90 = Math.PI / 2.0;

				m_Model.notifyPropertyChange("VV.status", "Calculating view " + frameIndex + "/" + VolumeViewerResources.NFRAMES + "...", null);

				// An existing frame is reused so that channels already projected are skipped. A
				// new frame only reaches the model at the store after the channel loop, so a stop
				// mid-way discards it.
				_VolumeViewerProjectedData frame = m_Model.getFrames()[frameIndex];
				if (frame == null) {
					frame =  new _VolumeViewerProjectedData(); }
				for (final Integer ch : m_Model.getChannelIndices()) {

					if (frame.get(ch) != null) {
						continue; } // already computed

					Debug.debug("   Updating frame "  +  frameIndex  +  "; channel = " + ch);

					// The image is indexed [column][row]: one column per ray position x, one entry
					// per ROI row.
					final short[][] image      = new short[roi.width][roi.height];  // will clear to zeros

					final short[][][] imageChannel = m_Model.getChannelData(ch);
					final double       z_ActualRange = Math.abs(dz_anisotropyCongruence * (imageChannel.length - 1));

					// x runs from -width/2 up to width - width/2, exclusive, centring the rays on
					// the ROI; a width of 5 gives -2..2.
					int xoff = -roi.width/2;
					int xrange  = xoff + roi.width;

					int zclipMin  =          m_Model.getZClipMin();
					int zclipMax  =          m_Model.getZClipMax();
					// Example with clip 10..30, clip range min 0 and dz 2: zmid = 20, zoff = 40,
					// zrange = -10..10 slices, zbound = -20..20 in scaled units.
					double zmid   =  (zclipMax + zclipMin) / 2.0;
					double zoff   =  Math.abs(dz_anisotropyCongruence * (zmid - m_Model.getZClipRangeMin()));
					double zrangeMin = zclipMin - zmid;
					double zrangeMax = zclipMax - zmid;
					double zboundMin = zrangeMin * dz_anisotropyCongruence;
					double zboundMax = zrangeMax * dz_anisotropyCongruence;

					// x,y,z coordinates of slice, with origin at mid point
					//
					for (int x = xoff; x < xrange; x++) {
						double xF = x;
						List<Point2D> rayLoc = new ArrayList<Point2D>();

						// ......
						// \    /
						//  \  /
						//   ##
						if (angleRadians == 0) {

							// At angle 0 each ray is vertical at a fixed x, with one sample per
							// slice and depth scaled by dz.
							double vx = xF;
							for (double vz = zrangeMin; vz < zrangeMax; vz++) {
								rayLoc.add(new Point2D.Double(vx, vz * dz_anisotropyCongruence)); }

						} else
						// ####
						// \  /
						//  \/
						//
						if (angleRadians == _90) {
							// At 90° the ray lies at scaled depth -x across every x, and it is
							// kept only when that depth falls within the z bounds.
							double   vz  = -xF;
							if      (vz <  zboundMin) { }
							else
							if (vz > zboundMax) { }
							else
								for (int vx = xoff; vx < xrange; vx++) {
									rayLoc.add(new Point2D.Double(vx, vz));
								}
						} else {

							// The ray is the line vz = tan(90° - a)·vx + b with b = -x / sin(a).
							// It is sampled once per integer vx and once per slice, so both steep
							// and shallow rays get dense samples; at 45° with x = 0 the points are
							// (vx, vx).
							double            angleSin =        Math.sin(                 angleRadians);
							double            angleTan =        Math.tan(_90            - angleRadians);
							double            angleCot = 1.0 / angleTan;
							double            b        = -xF * (1.0 / angleSin);

							for (int vx = xoff; vx < xrange; vx++) {

								double vz = angleTan * vx + b;

								if      (vz <  zboundMin) {  continue;}
								else
								if (vz > zboundMax) {  continue; }
								else
									rayLoc.add(new Point2D.Double(vx, vz));
							}
							for (double vz = zrangeMin;  vz < zrangeMax;  vz += 1.0) {

								double vx =  (vz * dz_anisotropyCongruence  -  b) * angleCot;
								// Points whose |vx| reaches xrange fall outside the ROI width and
								// are dropped.
								if (Math.abs(vx) < xrange) {
									rayLoc.add(new Point2D.Double(vx, vz * dz_anisotropyCongruence) );
								}
							}
						}

						if (x == 0) {
							Debug.debug("   Voxels: " + rayLoc.size());
						}

						// Keep the maximum intensity along each ray
						//
						int fx = x - xoff;
						short [] iColumn = image[fx];
						for (Point2D p : rayLoc) {

							double [] intensities = null;
							// The ray point is shifted into volume coordinates by the ROI centre
							// mx in x and by zoff in depth. The call returns one value per ROI
							// row, and all zeros when the point is too near an edge.
							intensities =_cubicinterp(imageChannel, mx + p.getX(), zoff + p.getY(), dz_anisotropyCongruence, roi.y,  roi.y + roi.height);

							if (m_Stop) { throw new StopException();}

							for (int py = 0; py < iColumn.length; py++) {

								// The stored value is compared as unsigned; a result such as 40000
								// is stored as a negative short and reads back as 40000 through
								// the mask.
								if (intensities[py]  > ((int)iColumn[py] & 0xFFFF)) {
									iColumn[py]   = (short) intensities[py];
								}

								if (m_Stop) { throw new StopException();}

							} // y over actual image length

							if (m_Stop) { throw new StopException();}

						} // rayLocations.Count

					} // SlicePlanes

					if (m_Stop) { throw new StopException();}

					// Store the projected channel image
					//
					frame.put(ch, image);
					m_Model.notifyPropertyChange("VV.status", "Calculating view " + frameIndex + "/" + VolumeViewerResources.NFRAMES + "...done", null);

					perf.mark("_createFrame interp " + Math.round(angleRadians*180.0/Math.PI));

				} // for each channel

				// Written only after every channel succeeds, so on a stop an existing frame keeps
				// the channels finished so far.
				m_Model.getFrames()[frameIndex] = frame;

			} catch (StopException s) {
			} catch (Exception e) {
				Debug.warn("Volume rendering failed", e);
			}
		}

		/** Bicubic interpolation of a column of voxels at (x, y). */
		double [] _cubicinterp(short[][][] imageChannel, double x, double y, double dz, int yBoundMin, int yBoundMax)
		{
			BicubicInterpolator bi = new BicubicInterpolator();

		    // Volume data is indexed [z][x][y].
		    int z_bound = imageChannel.length;
			int x_bound = imageChannel[0].length;
			int y_bound = imageChannel[0][0].length;

			int ox       = (int)x;
			// y is a scaled depth; dividing by dz gives the slice index and its fraction, for
			// example y = 9 with dz = 4 gives oz = 2 and a fraction of 0.25.
			int oz       = (int)(y / dz);
			double []res = new double[y_bound];

			x = x - ox;
			y = y / dz - oz;

			// The 4×4 stencil needs one sample before and two after in both x and z; outside that
			// range res stays all zeros.
			if ((ox > 0) && (ox < x_bound - 2) && (oz > 0) && (oz < z_bound - 2))
			{
				double  v=0.0;
				double[][] p = new double[4][4];
				int        ri= 0;
				// x,y -> oz,ox
				//
				for (int z = yBoundMin; z < yBoundMax; z++)
				{
					// Extract our actual slice...
					//
					for (int zx = -1; zx < 3; zx++) {
						for (int zz = -1; zz < 3; zz++) {
							// The first index of p is the x offset and the second the z offset,
							// matching BicubicInterpolator, which applies the z fraction to the
							// second index.
							v = (int)imageChannel[oz + zz][ox + zx][z] & 0xFFFF;
							p[zx+1][zz+1] = v;
						}
					}
					// res[0] holds row yBoundMin, and entries past the ROI height stay zero.
					// Catmull-Rom can overshoot its samples, so values above 65535 are clamped.
					res[ri] = bi.getValue(p, x, y);
					if (res[ri] > 65535) {
						res[ri] = 65535;
					}
					ri++;
				}
			}
			return res;
		}

		/** Bilinear interpolation of a column of voxels at (x, y). */
		double []  _interp(double nada, short[][][] imageChannel, double x, double y, double dz, int yBoundMin, int yBoundMax)
		{
		    int z_bound = imageChannel.length;
			int x_bound = imageChannel[0].length;
			int y_bound = imageChannel[0][0].length;

			int oz      = (int) (y / dz);   // y
			int ox      = (int) (x);        // x
				x      -= ox;
				y      /= dz;
				y      -= oz;
			double []res = new double[y_bound];

			double NAN = (double)Integer.MIN_VALUE;
			try {
				// Bilinear sampling reads ox+1 and oz+1, so points whose indices are outside
				// 0..bound-2 yield zeros.
				if (( oz <  0  ) || (oz >= z_bound - 1))
				{
					Arrays.fill(res, 0);
					return res;
				}
				if (( ox <  0  ) || (ox >= x_bound-1))
				{
					Arrays.fill(res, 0);
					return res;
				}

				double  v00, v01, v10, v11, v=0.0;
				short[] b00 = imageChannel [   oz  ][   ox  ];
				short[] v01A = imageChannel[ oz    ][ox+1];
				short[] v10A = imageChannel[ oz+1  ][ox  ];
				short[] v11A = imageChannel[ oz+1  ][ox+1];

				int     ri= 0;
				// The four weights sum to 1; with x = 0.25 and y = 0.5 they are 0.125, 0.375,
				// 0.125 and 0.375.
				double  xY =  x   *  y;
				double ixY =  (1-x)  * y;
				double xiY =  x   *  (1-y);
				double ixiY = (1-x)  *  (1-y);

				// x,y -> oz,ox
				//
				assert yBoundMin >= 0  &&  yBoundMax <= b00.length;
				assert (1-y) <= 1.0  &&  (1-y) >= 0.0  &&  y <= 1.0  &&  y >= 0.0;

				for (int z = yBoundMin; z < yBoundMax; z++)
				{
					v = res[ri];

					// Extract our actual slice...
					// p(00)   p(10)
					//
					// p(01)   p(11)
					//
					v00 = (int)b00    [z] & 0xFFFF;
					v01 = (int)v01A   [z] & 0xFFFF;
					v10 = (int)v10A   [z] & 0xFFFF;
					v11 = (int)v11A   [z] & 0xFFFF;

					if ((v00 < v) && (v01 < v) && (v10 < v) && (v11 < v)) {
					} else {

						v= (v11 *   xY     +
							v00 * ixiY     +
							v01 *xiY       +
							v10 *ixY       );

						res[ri] = v;

						ri++;
						if (m_Stop) {
							throw new StopException();}
					}
				}

			} catch (StopException s) {
			}
			return res;
		}
	}

} // _VolumeViewerThread_FrameCreator
