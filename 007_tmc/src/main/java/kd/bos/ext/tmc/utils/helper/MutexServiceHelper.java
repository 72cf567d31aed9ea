package kd.bos.ext.tmc.utils.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;

public class MutexServiceHelper {
    protected static final String MUTEX_DATAOBJID = "dataObjId";
    protected static final String MUTEX_GROUPID = "groupId";
    protected static final String MUTEX_ENTITYKEY = "entityKey";
    protected static final String MUTEX_OPERATIONKEY = "operationKey";
    protected static final String MUTEX_ISSTRICT = "isStrict";

    /**
     * 批量加锁
     * @param ids 加锁的业务主键
     * @param entityKey 业务实体
     * @param opKey 业务操作
     * @return 返回每个id对应的加锁结果，Key为id, value为加锁结果
     */
    public static Map<String,Boolean> batchRequest(List<String> ids, String entityKey, String opKey){
        String group = "op_" + opKey;
        return batchRequest(ids, group, entityKey, opKey);
    }

    /**
     * 批量加锁
     * @param ids 加锁的业务主键
     * @param group 加锁分组
     * @param entityKey 业务实体
     * @param opKey 业务操作
     * @return 返回每个id对应的加锁结果，Key为id, value为加锁结果
     */
    public static Map<String,Boolean> batchRequest(List<String> ids, String group, String entityKey, String opKey){
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(ids.size());
        for (int index = 0; index < ids.size(); index++) {
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put(MUTEX_DATAOBJID, ids.get(index));
            requireParam.put(MUTEX_GROUPID, group);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, opKey);
            requireParam.put(MUTEX_ISSTRICT, Boolean.TRUE);
            mutexRequireList.add(requireParam);
        }
        DataMutex dataMutex = MutexFactory.createDataMutex();
        try{
            return dataMutex.batchrequire(mutexRequireList);
        }finally {
            try {
                dataMutex.close();
            } catch (IOException ignore) {
            }
        }
    }


    /**
     * 批量解锁
     * @param ids 加锁的业务主键
     * @param entityKey 业务实体
     * @param opKey 业务操作
     * @return 返回每个id对应的解锁结果，Key为id,value为解锁结果
     */
    public static Map<String,Boolean> batchRelease(List<String> ids, String entityKey, String opKey){
        String group = "op_" + opKey;
        return batchRelease(ids, group, entityKey, opKey);
    }

    /**
     * 批量解锁
     * @param ids 加锁的业务主键
     * @param group 加锁分组
     * @param entityKey 业务实体
     * @param opKey 业务操作
     * @return 返回每个id对应的解锁结果，Key为id,value为解锁结果
     */
    public static Map<String,Boolean> batchRelease(List<String> ids, String group, String entityKey, String opKey){
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(ids.size());
        for (int index = 0; index < ids.size(); index++) {
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put(MUTEX_DATAOBJID, ids.get(index));
            requireParam.put(MUTEX_GROUPID, group);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, opKey);
            requireParam.put(MUTEX_ISSTRICT, Boolean.TRUE);
            mutexRequireList.add(requireParam);
        }
        DataMutex dataMutex = MutexFactory.createDataMutex();
        try{
            return dataMutex.batchRelease(mutexRequireList);
        }finally {
            try {
                dataMutex.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * 单个加锁
     * @param id 加锁的业务主键
     * @param entityKey 业务实体
     * @param opKey 业务操作
     * @return 返回加锁结果
     */
    public static boolean request(String id, String entityKey, String opKey){
        String group = "op_" + opKey;
        return request(id, group, entityKey, opKey);
    }
    /**
     * 单个加锁
     * @param id 加锁的业务主键
     * @param group 锁分组
     * @param entityKey 业务实体
     * @param opKey 业务操作
     * @return 返回加锁结果
     */
    public static boolean request(String id, String group, String entityKey, String opKey){
        DataMutex dataMutex = MutexFactory.createDataMutex();
        try{
            return dataMutex.require(id, group, entityKey, opKey, true);
        }finally {
            try {
                dataMutex.close();
            } catch (IOException ignore) {
            }
        }
    }
    /**
     * 单个解锁
     * @param id 解锁的业务主键
     * @param entityKey 业务实体
     * @param operationKey 业务操作
     * @return 返回解锁结果
     */
    public static boolean release(String id, String entityKey, String operationKey) {
        DataMutex dataMutex = MutexFactory.createDataMutex();
        try {
            return dataMutex.release(id, entityKey, operationKey);
        } finally {
            try {
                dataMutex.close();
            } catch (IOException ignore) {
            }
        }
    }
}
