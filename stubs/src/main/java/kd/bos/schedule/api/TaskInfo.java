// Stand-in for the Kingdee platform's TaskInfo: a task of the schedule service (a run of a job): its id, job,
// status and the data the running task fed back.
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;

    private String jobId;

    private String status;

    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
