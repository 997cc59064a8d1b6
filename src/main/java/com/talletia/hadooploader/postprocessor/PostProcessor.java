package com.talletia.hadooploader.postprocessor;

// 传输完成后的后期处理接口，实现类在rule的fileokclass中配置
public interface PostProcessor {
    
    /**
     * Receives the path of each uploaded file. Implementations are instantiated per rule.
     */
    void postProcess(String hdfsFilePathName);

}
