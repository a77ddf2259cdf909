// Stand-in for the Kingdee Cosmic platform's JobType: when a schedule job runs (at once, or by its plan).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME,
    BIZ
}
