// Stand-in for the Kingdee platform's MutexFactory: hands out DataMutex objects over the in-process lock table.
package kd.bos.mutex.impl;

import kd.bos.mutex.DataMutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
