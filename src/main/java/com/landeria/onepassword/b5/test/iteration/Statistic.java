/*
 * Computes summary figures (minimum, maximum, integer mean, variance, standard deviation, median)
 * over the array of long samples given to the constructor. The standard deviation is built on the
 * variance, and the variance on the mean. median sorts that same array in place, so any later call
 * sees the samples in sorted order.
 */
package com.landeria.onepassword.b5.test.iteration;

import java.util.Arrays;

public class Statistic {

    long []data;
    int size;   

    public Statistic(long[] data) {
        this.data = data;
        size = data.length;
    }   

    public long getMin(){
        long min = data[0];
        for (long a : data) {
            if (min >= a) {
                min = a;
            }
        }
        return min;
    } 

    public long getMax() {
        long max=data[0];
        for (long a : data) {
            if (max <= a) {
                max = a;
            }
        }
        return max;
    } 

    public long getMean() {
        int sum = 0;
        for (long a : data) {
            sum = (int) ((double) sum + a);
        }
        return sum / size;
    }


    int getVariance() {
        long mean=getMean();
        int temp=0;
        for(long a :data)
            temp += (mean-a)*(mean-a);
        return temp/size;
    }

    public long getStdDev() {
        return (long)Math.sqrt(getVariance());
    }

    public long median() {
        Arrays.sort(data);
        if (data.length % 2 == 0) {
            // For an even count the two middle values are averaged, e.g. {1,2,3,4} gives (2+3)/2.0
            // = 2.5, cast down to 2.
            return  (int)((data[(data.length / 2) - 1] + data[data.length / 2]) / 2.0);
        }
        else {
            return data[data.length / 2];
        }
    }
}
