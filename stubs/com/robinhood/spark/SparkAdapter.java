// Stand-in for Robinhood Spark's SparkAdapter, for this project's build and Robolectric runs.
package com.robinhood.spark;

public abstract class SparkAdapter {
    public abstract int getCount();

    public abstract Object getItem(int index);

    public abstract float getY(int index);
}
