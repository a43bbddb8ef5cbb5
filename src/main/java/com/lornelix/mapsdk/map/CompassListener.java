/*
 * Feeds the heading from the orientation sensor into a RotateZoomImageView, blending each reading
 * with the view's current rotation before setting it. start registers for sensor updates and turns
 * view rotation on; stop unregisters and turns it off. The state flag makes a repeated start or
 * stop do nothing.
 */
package com.lornelix.mapsdk.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lornelix.mapsdk.Log;

class CompassListener implements SensorEventListener {

	private enum SensorState {
		ACTIVE, INACTIVE
	};
	
	private static final String TAG = "CompassListener";
	private RotateZoomImageView rotateZoomView;
	private SensorManager sensorManager;
	private SensorState state;

	public CompassListener(RotateZoomImageView rotateZoomView) {
		this.rotateZoomView = rotateZoomView;
		sensorManager = (SensorManager) rotateZoomView.getContext().getSystemService(Context.SENSOR_SERVICE);
		state = SensorState.INACTIVE;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		float orientAngle = event.values[0];
		float currentOrient = rotateZoomView.getMapRotation();	
		 
	
		float damping = 0.5f;
		
		// Unwrap the heading when it differs from the current rotation
		// by more than 180 degrees
		if(Math.abs(orientAngle - currentOrient) > 180) {
		    orientAngle = orientAngle - 360;
		}		
		// Weights the current rotation and the heading equally. Current 90 and heading 100 give
		// 95. Current 20 and heading 300 differ by 280, so the heading becomes -60 and the blend
		// is -20, which the next check replaces with the raw 300.
		orientAngle = (currentOrient * (1 - damping)) + (orientAngle * damping);
			
		// Fall back to the raw heading for negative results
		if(orientAngle < 0) {
		    orientAngle = event.values[0];
		}		
		rotateZoomView.setMapRotation(orientAngle);
	}

	public void start() {
		if (state == SensorState.INACTIVE) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if (sensor != null) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			} else {
				Log.e(TAG, "compass does not supported");
			}
			// State becomes ACTIVE and rotation is enabled whether or not a sensor was found, so a
			// later stop still turns both back off.
			state = SensorState.ACTIVE;
			rotateZoomView.setRotationEnabled(true);
		}
	}

	public void stop() {
		if (state == SensorState.ACTIVE) {
			sensorManager.unregisterListener(this);
			state = SensorState.INACTIVE;
			rotateZoomView.setRotationEnabled(false);
		}
	}
	
	public boolean isSupported() {
	    return (sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null);
	}

}
