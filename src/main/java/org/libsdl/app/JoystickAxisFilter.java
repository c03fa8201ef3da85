package org.libsdl.app;

import android.util.SparseArray;
import android.view.InputDevice;

/*
 * Joystick "calibration".
 *
 * This is mainly to deal with the Ouya since it reports some sort of fixed
 * intermittent offsets on its axes.  Its called 'calibration'
 * but only operates in a 'constant-tracking' mode; future improvements should be
 * aware of that if this turns out to backfire on other devices.
 */
class JoystickAxisFilter {

    /**
     * States are keyed by device id, then by axis*2 plus the side of the value.
     */
    private SparseArray<SparseArray<AxisState>> states = new SparseArray<SparseArray<AxisState>>();

    // Normalizes the value using a simple calibration algorithm where the range
    // of the axis is remapped per calibration points.
    public float filter(InputDevice device, int axis, float value) {
        AxisState state = getState(device, axis, value);
        return state.normalize(value);
    }

    // Get the state for this axis; create one if needed.
    private AxisState getState(InputDevice device, int axis, float value) {
        SparseArray<AxisState> device_states;
        AxisState state;

        device_states = states.get(device.getId());
        if (device_states == null) {
            device_states = new SparseArray<AxisState>();
            states.put(device.getId(), device_states);
        }

        // Each direction of an axis has its own state, e.g. axis 1 positive gives key 3, negative
        // or zero gives key 2.
        int key = axis * 2 + (value > 0 ? 1 : 0);
        state = device_states.get(key);
        if (state == null) {
            state = new AxisState(device);
            device_states.put(key, state);
        }

        return state;
    }

    // State for a given axis on a given device.
    private class AxisState {
        boolean calibrated = false;
        CalibrationPoint points = null;
        boolean isOuya = false;

        /**
         * Only a device with exactly this name is filtered; all others pass values through
         * unchanged.
         */
        AxisState(InputDevice device) {
            // Only enable this behavior on OUYA controllers.
            isOuya = device.getName().equals("OUYA Game Controller");
        }

        // Keep track of ranges of values in the axis.  They're called 'calibration ranges' since they
        // identify a range which, needing more knowledge of the hardware than we have, we presume
        // to be a single value.
        private class CalibrationPoint {
            /**
             * One inclusive band of magnitudes from low to high, treated as a single value; the
             * list stays sorted by low.
             */
            float low;
            float high;
            CalibrationPoint next;

            CalibrationPoint(float v) {
                low = high = v;
            }
        }

        // Normalizes the value using a calibration algorithm where the range of the axis
        // is remapped per observed calibration points.
        float normalize(float value) {
            // Not using this mechanism on non-OUYA controllers.
            if (!isOuya) {
                return value;
            }

            // Start filtering only once the value exceeds an 'obvious' one; at that
            // point a full-scale calibration point is registered first.
            if (!calibrated && value > .7f) {
                // Set before the recursive call so it runs only once; normalize(1f) registers a
                // full-scale band before any other.
                calibrated = true;
                normalize(1f);
            }

            float sign = 1;
            // Zero and NaN take sign -1; the work is on the magnitude and the sign is put back on
            // return.
            if (!(value > 0)) {
                sign = -1;

            }
            value *= sign;

            // Find the calibration point where this value lies, or create it.
            CalibrationPoint point = points;
            boolean created = false;
            CalibrationPoint last = null;
            // Walks the sorted list: a value inside a band reuses it, one below a band's low is
            // inserted before it, one above all bands is appended.
            while (true) {
                if (point == null) {
                    // Append a new calibration point to the list.
                    point = new CalibrationPoint(value);
                    created = true;

                    if (last != null) {
                        last.next = point;
                    } else {
                        points = point;
                    }
                    break;
                }

                if (value < point.low) {
                    // Insert a new calibration point before this one.
                    CalibrationPoint newPoint = new CalibrationPoint(value);
                    created = true;

                    if (last != null) {
                        last.next = newPoint;
                    } else {
                        points = newPoint;
                    }
                    newPoint.next = point;
                    break;
                }

                if (value >= point.low && value <= point.high) {
                    created = false;
                    break;
                }

                last = point;
                point = point.next;
            }

            // Reduce the number of calibration points by joining closeish ones, and
            // update the response curve as we go.
            if (created) {
                join_calibration_points:
                {
                    CalibrationPoint current = points;
                    while (current != null) {
                        if (current.next != null) {
                            // Bands less than 0.05 apart merge, e.g. [0.10,0.12] and [0.15,0.20]
                            // become [0.10,0.20]; continue checks the merged band against its new
                            // next.
                            if (current.next.low - current.high < 0.05) {
                                current.high = current.next.high;
                                current.next = current.next.next;
                                continue; // Skip current = current.next
                            }
                        }
                        current = current.next;
                    }
                }

                // Merging may have absorbed the new band, so find again the first band whose high
                // reaches the value.
                point = points;
                while (point != null) {
                    if (point.high >= value) {
                        // Found the point holding the new value.
                        break;
                    }
                    point = point.next;
                }

            }

            // Now transform the value based on this short knee curve.
            if (point.next != null) {
                // A single-value or near-zero band collapses to its low, which also avoids
                // dividing by zero.
                if (point.high == point.low || point.high < .001) {
                    value = point.low;
                } else {
                    // Scale the value from [range_low, range_high] to
                    // [range_low, next_range_low].
                    float next_value = point.low;
                    value = ((value - point.low)
                            * (point.next.low - point.low))
                            / (point.high - point.low) + next_value;
                }
            }

            return value * sign;
        }
    }
}
