/*
 * Keeps the SCV's last known values in one instance for the whole process, reached through
 * getCarData. Every value has a plain setter, and 12 of the 14 have a getter. No setter checks,
 * converts or combines values, so a read returns whatever the last setter stored. Before any
 * setter runs, the numeric fields read 0 and the two mode fields read null.
 */
package inmotion;

import inmotion.Common.Common;

/**
 * The one shared record of the SCV's last known values: MainActivity fills it, the control and
 * settings screens read it.
 */
public class CarData {
	/**
	 * Built when the class loads, so every call to getCarData returns this same object and never
	 * null.
	 */
	private static final CarData carData = new CarData();

	private double angle;
	private double speed;
	private int battery;
	private double viameter;
	private double power;
	private double averageSpeed;
	private Common.MODE mode;
	/**
	 * Stays null until setWORK_MODE runs, so callers of getWORK_MODE see null before the first
	 * report.
	 */
	private Common.WORK_MODE workMode;
	private int speedMax;
	private int sensitivity;
	private int anglez;
	/**
	 * The three switches are ints; the settings test expects getLightOnOff to read 0 once the
	 * light has been turned off.
	 */
	private int lightOnOff;
	private int soundOnOff;
	private int GPSOnOff;

	public static CarData getCarData() {
		return carData;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public double getViameter() {
		return viameter;
	}

	public void setViameter(double viameter) {
		this.viameter = viameter;
	}

	public double getPower() {
		return power;
	}

	public void setPower(double power) {
		this.power = power;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public void setMode(Common.MODE mode) {
		this.mode = mode;
	}

	public Common.WORK_MODE getWORK_MODE() {
		return workMode;
	}

	public void setWORK_MODE(Common.WORK_MODE workMode) {
		this.workMode = workMode;
	}

	public int getSpeedMax() {
		return speedMax;
	}

	public void setSpeedMax(int speedMax) {
		this.speedMax = speedMax;
	}

	public int getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	public int getAnglez() {
		return anglez;
	}

	public void setAnglez(int anglez) {
		this.anglez = anglez;
	}

	public int getLightOnOff() {
		return lightOnOff;
	}

	public void setLightOnOff(int lightOnOff) {
		this.lightOnOff = lightOnOff;
	}

	public void setSoundOnOff(int soundOnOff) {
		this.soundOnOff = soundOnOff;
	}

	public int getGPSOnOff() {
		return GPSOnOff;
	}

	public void setGPSOnOff(int GPSOnOff) {
		this.GPSOnOff = GPSOnOff;
	}
}
