/*
 * Cuts a list into contiguous subList views for parallel work: the constructor picks the group
 * count, then getResult slices groups of equal, rounded-up size.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.ArrayList;
import java.util.List;

public class DivideGroupHelper<T> {
    private List<T> allBizDataSet;
    private int threadCount;

    public DivideGroupHelper(List<T> allBizDataSet, int minDealSize, int maxThreadSize){
       this.threadCount = maxThreadSize;
       // For example, 10 items with minDealSize 4 and maxThreadSize 5 give 10/4+1 = 3 groups.
       if(allBizDataSet.size() < maxThreadSize * minDealSize){
           this.threadCount = allBizDataSet.size() / minDealSize + 1;
       }
       this.allBizDataSet = allBizDataSet;
    }

    public List<List<T>> getResult(){
        List<List<T>> groups = new ArrayList<>(threadCount);
        int quantity = getGroupSize();

        for(int i=0;i<threadCount;i++){
            // Clamping to the list size keeps trailing groups empty rather than out of range: 10
            // items make [0,4), [4,8), [8,10).
            int from = Math.min(i * quantity, allBizDataSet.size());
            int to = Math.min((i + 1) * quantity, allBizDataSet.size());
            groups.add(allBizDataSet.subList(from, to));
        }
        return groups;
    }

    private int getGroupSize(){
        if(allBizDataSet.size()%threadCount == 0){
            return allBizDataSet.size()/threadCount;
        }
        return allBizDataSet.size()/threadCount+1;
    }
}
