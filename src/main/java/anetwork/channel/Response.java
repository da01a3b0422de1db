package anetwork.channel;

import anetwork.channel.statist.StatisticData;

import java.util.List;
import java.util.Map;

/**
 * The answer to a request. A failed send has a negative status code.
 */
public interface Response {

    int getStatusCode();

    /**
     * Response headers; names are in lower case.
     */
    Map<String, List<String>> getConnHeadFields();

    byte[] getBytedata();

    StatisticData getStatisticData();
}
