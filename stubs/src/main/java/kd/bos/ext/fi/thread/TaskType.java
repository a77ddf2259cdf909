// Stand-in for the Kingdee Cosmic platform's (FI extension) TaskType: the kind of work a thread service task does.
package kd.bos.ext.fi.thread;

public enum TaskType {
    FAF_WORK_TASK
}
