/*
 * Mutable parameter holder for a prompt call: a prompt number, a stream flag, input text,
 * knowledge repository ids, string variables and a top-K limit on returned knowledge. Values are
 * set either through the five-argument constructor or through the setters, and read back through
 * the getters.
 */
package kd.bos.ext.ai.gai.vo;

import java.util.List;
import java.util.Map;

/**
 *
 * PromptCall 参数
 *
 */
public class PromptCallVO {

    private String promptNumber;

    private boolean stream;

    private String input;

    /**
     * Unlike the other fields this one is not private, so code in the same package can read or
     * replace it directly.
     */
    List<Long> repoIds;

    private Map<String, String> varParams;

    /**
     * 最多返回的知识数量
     */
    private int useKnowledgeTopK;

    public PromptCallVO() {
    }

    /**
     * Leaves useKnowledgeTopK at its default of 0; call setUseKnowledgeTopK to set it.
     */
    public PromptCallVO(String promptNumber, boolean stream, String input, List<Long> repoIds, Map<String, String> varParams) {
        this.promptNumber = promptNumber;
        this.stream = stream;
        this.input = input;
        this.repoIds = repoIds;
        this.varParams = varParams;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    public void setPromptNumber(String promptNumber) {
        this.promptNumber = promptNumber;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    /**
     * Returns the stored map itself, so a caller's changes to it also change this object.
     */
    public Map<String, String> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, String> varParams) {
        this.varParams = varParams;
    }

    public int getUseKnowledgeTopK() {
        return useKnowledgeTopK;
    }

    public void setUseKnowledgeTopK(int useKnowledgeTopK) {
        this.useKnowledgeTopK = useKnowledgeTopK;
    }
}
