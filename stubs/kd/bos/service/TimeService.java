// Stand-in for the Kingdee platform's TimeService: the clock a filter builder reads (the system time).
package kd.bos.service;

public class TimeService {
}
