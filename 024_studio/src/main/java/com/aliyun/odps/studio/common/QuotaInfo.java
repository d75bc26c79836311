/*
 * Represents a quota parsed from a "groupId@cluster" index string. createQuotaInfo splits the
 * string and keeps the parts as the group id and cluster, and toString joins the group name, or
 * the id when the name is null, with the cluster.
 */
package com.aliyun.odps.studio.common;

public class QuotaInfo implements StudioOdpsInfo.Quota {

    private String _quotaGroupId;
    private String _quotaGroupName;
    private String _clusterName;

    private String _quotaIndex;

    public static QuotaInfo createQuotaInfo(String quotaIndex) {
        if (quotaIndex != null) {
            String[] splits = quotaIndex.split("@");
            // String.split drops trailing empty parts. "12@AY84A" gives id "12" and cluster
            // "AY84A", "@AY84A" gives an empty id, and "12@" or "a@b@c" give null.
            if (splits.length == 2) {
                QuotaInfo info = new QuotaInfo();

                info._quotaGroupId = splits[0];
                info._clusterName = splits[1];
                info._quotaIndex = quotaIndex;

                info.lookupAndSetQuotaGroupNameById(info._quotaGroupId);

                return info;
            }
        }

        return null;
    }

    private void lookupAndSetQuotaGroupNameById(String quotaGroupId) {
    }

    @Override
    public String getClusterName() {
        return _clusterName;
    }

    @Override
    public String getQuotaGroupName() {
        return _quotaGroupName;
    }

    @Override
    public String getQuotaGroupId() {
        return _quotaGroupId;
    }

    @Override
    public String toString() {
        // With no group name, id "12" and cluster "AY84A" print as "12@AY84A".
        return String.join("@", _quotaGroupName != null ? _quotaGroupName : _quotaGroupId, _clusterName);
    }
}
