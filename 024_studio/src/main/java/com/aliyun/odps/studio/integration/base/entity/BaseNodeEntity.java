/*
 * Serializable pair of one node's file record and its configuration, where the configuration and
 * its parsed input and output entries are nested inner classes. Only the file carries a sync type,
 * so setSyncType forwards to it and leaves the configuration untouched. Values are filled through
 * setters and read back through getters, with no checking or conversion between them.
 */
package com.aliyun.odps.studio.integration.base.entity;

import com.aliyun.odps.studio.integration.base.service.BaseSyncService;

import java.io.Serializable;
import java.util.List;

public class BaseNodeEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * File record for the node. It must be set before setSyncType is called, otherwise that call
     * throws NullPointerException.
     */
    private ChildFile file;
    /**
     * Configuration block; it may stay null, since no method here reads it.
     */
    private BaseNodeConfigEntity nodeCfg;

    public ChildFile getFile() {
        return file;
    }

    public void setFile(ChildFile file) {
        this.file = file;
    }

    public BaseNodeConfigEntity getNodeCfg() {
        return nodeCfg;
    }

    public void setNodeCfg(BaseNodeConfigEntity nodeCfg) {
        this.nodeCfg = nodeCfg;
    }


    /**
     * Writes straight into the file record, so the sync type is shared with anything else holding
     * the same ChildFile.
     */
    public void setSyncType(BaseSyncService.SyncType syncType){
        file.setSyncType(syncType);
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing BaseNodeEntity and can only
     * be created through one. Java serialization of a config also writes that enclosing entity.
     */
    public class BaseNodeConfigEntity implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * All fields are boxed or references and start as null, so callers must null-check numeric
         * codes such as cycleType, dependentType and isStop before unboxing.
         */
        private Long appId;
        /**
         * Times and dates here are held as plain strings; this class parses and enforces no
         * format.
         */
        private String createTime;
        private String createUser;
        private String cronExpress;
        private Integer cycleType;
        private String dependentDataNode;
        private Integer dependentType;
        private String description;
        private String endEffectDate;
        /**
         * Raw input text is stored separately from inputList, and setting one never updates the
         * other; the same holds for output and outputList.
         */
        private String input;
        /**
         * Lists are stored by reference, so later changes to the passed list show through
         * getInputList.
         */
        private List<ParseEntity> inputList;
        private Integer isStop;
        private String lastModifyTime;
        private String lastModifyUser;
        private Long nodeId;
        private String nodeName;
        private String output;
        private List<ParseEntity> outputList;
        private String owner;
        private String paraValue;
        private Long resgroupId;
        private String startEffectDate;

        public Long getAppId() {
            return appId;
        }

        public void setAppId(Long appId) {
            this.appId = appId;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getCreateUser() {
            return createUser;
        }

        public void setCreateUser(String createUser) {
            this.createUser = createUser;
        }

        public String getCronExpress() {
            return cronExpress;
        }

        public void setCronExpress(String cronExpress) {
            this.cronExpress = cronExpress;
        }

        public Integer getCycleType() {
            return cycleType;
        }

        public void setCycleType(Integer cycleType) {
            this.cycleType = cycleType;
        }

        public String getDependentDataNode() {
            return dependentDataNode;
        }

        public void setDependentDataNode(String dependentDataNode) {
            this.dependentDataNode = dependentDataNode;
        }

        public Integer getDependentType() {
            return dependentType;
        }

        public void setDependentType(Integer dependentType) {
            this.dependentType = dependentType;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getEndEffectDate() {
            return endEffectDate;
        }

        public void setEndEffectDate(String endEffectDate) {
            this.endEffectDate = endEffectDate;
        }

        public String getInput() {
            return input;
        }

        public void setInput(String input) {
            this.input = input;
        }

        public List<ParseEntity> getInputList() {
            return inputList;
        }

        public void setInputList(List<ParseEntity> inputList) {
            this.inputList = inputList;
        }

        public Integer getIsStop() {
            return isStop;
        }

        public void setIsStop(Integer isStop) {
            this.isStop = isStop;
        }

        public String getLastModifyTime() {
            return lastModifyTime;
        }

        public void setLastModifyTime(String lastModifyTime) {
            this.lastModifyTime = lastModifyTime;
        }

        public String getLastModifyUser() {
            return lastModifyUser;
        }

        public void setLastModifyUser(String lastModifyUser) {
            this.lastModifyUser = lastModifyUser;
        }

        public Long getNodeId() {
            return nodeId;
        }

        public void setNodeId(Long nodeId) {
            this.nodeId = nodeId;
        }

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        public String getOutput() {
            return output;
        }

        public void setOutput(String output) {
            this.output = output;
        }

        public List<ParseEntity> getOutputList() {
            return outputList;
        }

        public void setOutputList(List<ParseEntity> outputList) {
            this.outputList = outputList;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public String getParaValue() {
            return paraValue;
        }

        public void setParaValue(String paraValue) {
            this.paraValue = paraValue;
        }

        public Long getResgroupId() {
            return resgroupId;
        }

        public void setResgroupId(Long resgroupId) {
            this.resgroupId = resgroupId;
        }

        public String getStartEffectDate() {
            return startEffectDate;
        }

        public void setStartEffectDate(String startEffectDate) {
            this.startEffectDate = startEffectDate;
        }

        /**
         * Inner class of the config, so each entry needs an enclosing BaseNodeConfigEntity
         * instance, which in turn needs a BaseNodeEntity.
         */
        public class ParseEntity implements Serializable{

            private static final long serialVersionUID = 1L;
            private String str;
            /**
             * Boxed code stored as given; its values are not defined or checked here.
             */
            private Integer parseType;

            public String getStr() {
                return str;
            }

            public void setStr(String str) {
                this.str = str;
            }

            public Integer getParseType(){
                return parseType;
            }

            public void setParseType(Integer parseType) {
                this.parseType = parseType;
            }
        }
    }
}
