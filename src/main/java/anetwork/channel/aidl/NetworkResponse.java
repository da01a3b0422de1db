/*
 * Mutable holder that a sender fills field by field after construction; each getter returns
 * exactly what its setter stored, with no copying or checks. NetworkProxy builds one with only a
 * status code when a sync send yields nothing, which leaves the headers, body and statistics null.
 */
package anetwork.channel.aidl;

import anetwork.channel.Response;
import anetwork.channel.statist.StatisticData;

import java.util.List;
import java.util.Map;

/**
 * A sender's response. A failed send has a negative status code.
 */
public class NetworkResponse implements Response {

    private int statusCode;
    private Map<String, List<String>> connHeadFields;
    private byte[] bytedata;
    private StatisticData statisticData;

    /**
     * Every field starts unset: status 0, and null headers, body and statistic data until their
     * setters run.
     */
    public NetworkResponse() {
    }

    public NetworkResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public Map<String, List<String>> getConnHeadFields() {
        return connHeadFields;
    }

    public void setConnHeadFields(Map<String, List<String>> connHeadFields) {
        this.connHeadFields = connHeadFields;
    }

    @Override
    public byte[] getBytedata() {
        return bytedata;
    }

    public void setBytedata(byte[] bytedata) {
        this.bytedata = bytedata;
    }

    @Override
    public StatisticData getStatisticData() {
        return statisticData;
    }

    public void setStatisticData(StatisticData statisticData) {
        this.statisticData = statisticData;
    }
}
