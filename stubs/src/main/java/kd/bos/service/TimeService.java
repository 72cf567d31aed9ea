// Stand-in for the Kingdee platform's TimeService: the current time, as filters that name "now" or "today" read it.
package kd.bos.service;

public class TimeService {
}
