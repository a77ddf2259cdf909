// Stand-in for the Kingdee Cosmic platform's algox JobSession: a job's plan (inputs, steps, outputs) run in this
// process on commit: each output gets open(), write(row) for every row of its DataSetX, close(), in the order given.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.engine.Inputs;

public class JobSession {

    private final String name;
    private final List<DataSetX> outputSources = new ArrayList<>();
    private final List<Output> outputs = new ArrayList<>();

    JobSession(String name, String description) {
        this.name = name;
    }

    /** The rows of all the inputs, one after another (the first input's RowMeta), read when the job runs. */
    public DataSetX fromInput(Input... inputs) {
        return new DataSetX(this, Inputs.rowMeta(inputs[0]), () -> Inputs.read(inputs).rows());
    }

    synchronized void addOutput(DataSetX source, Output output) {
        outputSources.add(source);
        outputs.add(output);
    }

    /**
     * Runs the plan: writes every output given since the last commit. A RunningTimeoutException when it takes longer
     * than the timeout; an error of the job is thrown as it is (unchecked) or as an AlgoException with it as cause.
     */
    public void commit(long timeout, TimeUnit unit) {
        List<DataSetX> sources;
        List<Output> targets;
        synchronized (this) {
            sources = new ArrayList<>(outputSources);
            targets = new ArrayList<>(outputs);
            outputSources.clear();
            outputs.clear();
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<?> job = executor.submit(() -> run(sources, targets));
            try {
                job.get(timeout, unit);
            } catch (TimeoutException e) {
                job.cancel(true);
                throw new RunningTimeoutException("job " + name + " ran longer than " + timeout + " " + unit);
            } catch (InterruptedException e) {
                job.cancel(true);
                Thread.currentThread().interrupt();
                throw new AlgoException("job " + name + " interrupted");
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new AlgoException("job " + name + " failed: " + cause, cause);
            }
        } finally {
            executor.shutdownNow();
        }
    }

    private static void run(List<DataSetX> sources, List<Output> targets) {
        for (int i = 0; i < sources.size(); i++) {
            CustomizedOutput output = (CustomizedOutput) targets.get(i);
            List<Object[]> rows = sources.get(i).rows();
            output.open();
            for (Object[] row : rows) {
                output.write(row.clone());
            }
            output.close();
        }
    }

    /**
     * Runs the plan on a thread of its own, then tells the callback (onFinished, or onFailed with the error);
     * the job's id comes back at once.
     */
    public String asyncCommit(long timeout, TimeUnit unit, AlgoXCallBack callBack) {
        String jobId = name + "-" + UUID.randomUUID();
        Thread thread = new Thread(() -> {
            try {
                commit(timeout, unit);
            } catch (Exception e) {
                callBack.onFailed(e);
                return;
            }
            callBack.onFinished();
        }, "algox-" + jobId);
        thread.start();
        return jobId;
    }
}
