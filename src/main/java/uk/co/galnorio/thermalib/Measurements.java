/*
 * Small value types for temperature readings: a value with its unit, a Calendar-backed time, and a
 * Reading that pairs the two.
 */
package uk.co.galnorio.thermalib;

import java.util.Calendar;

class Measurements {
	static class Temperature {

		private Device.Unit unit = Device.Unit.UNKNOWN;
		private float value;

		Temperature(float value, Device.Unit unit) {
			this.value = value;
			// A null unit is stored as UNKNOWN, so toString can always call unit.getDesc().
			this.unit = (unit == null) ? Device.Unit.UNKNOWN : unit;
		}
		public Temperature(Temperature that) {
			this.value = that.value;
			this.unit = that.unit;
		}

		public float getValue() {
			return this.value;
		}

		@Override
		public String toString() {
			return String.format("[%.1f %s]", getValue(), unit.getDesc());
		}
	}

	static class Timestamp {
		Calendar calendar;

		public Timestamp(Timestamp that) {
			// Clones the Calendar, so the copy and the original change independently.
			this.calendar = (Calendar) that.calendar.clone();
		}

		public Timestamp() {
			this.calendar = Calendar.getInstance();
		}

		public Timestamp(Calendar c) {
			// Keeps the given Calendar without copying it, so later changes to it show through.
			this.calendar = c;
		}

		public long getTimeMillis() {
			return this.calendar.getTimeInMillis();
		}

		@Override
		public String toString() {
			return getTimeMillis() + "    " + calendar.toString();
		}
	}

	static class Reading {
		/**
		 * The timestamp is fixed when the class loads, and the temperature holds Sensor.NO_VALUE
		 * in Celsius.
		 */
		public static Reading DEFAULT = new Reading(new Temperature(Sensor.NO_VALUE, Device.Unit.CELSIUS), new Timestamp());

		Temperature temperature;
		Timestamp timestamp;

		public Reading(Temperature temp, Timestamp ts) {
			this.temperature = temp;
			this.timestamp = ts;
		}

		public Reading(Reading that) {
			// Copies both parts, so the new Reading shares no mutable state with the old one.
			this.temperature = new Temperature(that.temperature);
			this.timestamp = new Timestamp(that.timestamp);
		}
	}
}
