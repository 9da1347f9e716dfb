/*
 * Combines progress from several steps into one value that is pushed to a sink. Each call to
 * accumulate takes the current value as a base and returns a callback that sets the value to base
 * plus progress times coefficient.
 */
package net.dalsalix.mc.util;

public class FloatAccumulator {
    private Float currentValue;
    private final Callback<Float, RuntimeException> sink;

    public FloatAccumulator(Callback<Float, RuntimeException> sink) {
        this.currentValue = 0f;
        this.sink = sink;
    }

    /**
     * Divides each value by factor before the sink sees it and passes null through; for example,
     * factor 4 turns 2.0 into 0.5.
     */
    public static FloatAccumulator scaleCallback(Callback<Float, RuntimeException> sink, float factor) {
        return new FloatAccumulator(new Callback<Float, RuntimeException>() {
            @Override
            public void invoke(Float aFloat) {
                if (aFloat == null) {
                    sink.invoke(null);
                } else {
                    sink.invoke(aFloat / factor);
                }
            }
        });
    }

    /**
     * Example: with a current value of 0.5 and a coefficient of 0.25, reporting progress 0.4 sets
     * 0.6. Null progress is ignored, and a null base left by setValue(null) makes every result
     * null.
     */
    public Callback<Float, RuntimeException> accumulate(float coefficient) {
        final Float current = currentValue;
        return new Callback<Float, RuntimeException>() {
            @Override
            public void invoke(Float progress) {
                if (progress == null) {
                    return;
                }

                if (current == null || progress == null) {
                    setValue(null);
                } else {
                    setValue(current + progress * coefficient);
                }
            }
        };
    }

    /**
     * Stores each value, including null, and passes it to the sink at once.
     */
    public void setValue(Float value) {
        this.currentValue = value;
        sink.invoke(this.currentValue);
    }
}
