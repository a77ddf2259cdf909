/*
 * Declares two static entry points, each taking anaModId, a set of org ids, a periodBaseData
 * string and a set of period ids; createCal also takes an exception listener.
 */
package kd.macc.faf.service;

import java.util.Set;

import kd.macc.faf.stream.pipe.IExceptionListener;

public class FAFFetchDataScheduleServiceHelper {

    public static void createComplementTask(Long anaModId, Set<Long> orgIdSet, String periodBaseData,
                                            Set<Long> periodIdSet) {

    }

    public static void createCal(Long anaModId, Set<Long> orgIdSet, String periodBaseData, Set<Long> periodIdSet,
                                 IExceptionListener exceptionListener) {
    }
}
