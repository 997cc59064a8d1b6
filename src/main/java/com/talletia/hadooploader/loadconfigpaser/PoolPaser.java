/*
 * Builds a PoolRule from one XML pool node: an index, a number of handlers and a thread priority,
 * each read as text through ReadConfigXML and parsed as an int. The index is required: a blank
 * index gives null without logging, while a non-numeric one is logged and also gives null. A blank
 * handler count falls back to the configured default, and a blank priority falls back to the
 * normal thread priority. Any value present but not numeric makes the whole rule null.
 */
package com.talletia.hadooploader.loadconfigpaser;

import com.talletia.hadooploader.HadoopLoader;
import com.talletia.hadooploader.PoolRule;
import com.talletia.hadooploader.ReadConfigXML;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class PoolPaser
{
    
    private static final Log LOG = LogFactory.getLog(PoolPaser.class);
    
    private PoolPaser()
    {
        
    }
    
    public static PoolRule getPool(Node poolNode)
    {
        
        String strPoolIndex = getIndex(poolNode);
        // Unlike the other fields, a blank index is not logged, so a pool node without an index is
        // dropped silently.
        if (StringUtils.isBlank(strPoolIndex))
        {
            return null;
        }
        
        int poolIndex;
        
        try
        {
            poolIndex = Integer.parseInt(strPoolIndex);
        }
        catch (NumberFormatException e)
        {
            LOG.error(e.getMessage(), e);
            return null;
        }
        
        String strHandleNumber = getHandleNumber(poolNode);
        
        int handleNumber;
        // For example, "4" gives 4 handlers, a blank value takes
        // HadoopLoader.CONFIG_PROPERTIES.getHandleNum(), and "four" logs the error and returns
        // null.
        if (StringUtils.isBlank(strHandleNumber))
        {
            handleNumber = HadoopLoader.CONFIG_PROPERTIES.getHandleNum();
        }
        else
        {
            try
            {
                handleNumber = Integer.parseInt(strHandleNumber);
            }
            catch (NumberFormatException e)
            {
                LOG.error(e.getMessage(), e);
                return null;
            }
        }
        
        int priority;
        
        String strPriority = getPriority(poolNode);
        
        // A blank priority becomes Thread.NORM_PRIORITY (5); a given value such as "8" is passed
        // to PoolRule as parsed, without a range check here.
        if (StringUtils.isBlank(strPriority))
        {
            priority = Thread.NORM_PRIORITY;
        }
        else
        {
            
            try
            {
                priority = Integer.parseInt(strPriority);
            }
            catch (NumberFormatException e)
            {
                LOG.error(e.getMessage(), e);
                return null;
            }
            
        }
        
        return new PoolRule(poolIndex, handleNumber, priority);
    }
    
    private static String getIndex(Node poolNode)
    {
        
        return ReadConfigXML.getStringFromNode(poolNode, "index/text()");
    }
    
    private static String getHandleNumber(Node poolNode)
    {
        
        return ReadConfigXML.getStringFromNode(poolNode, "handlenumber/text()");
    }
    
    private static String getPriority(Node poolNode)
    {
        
        return ReadConfigXML.getStringFromNode(poolNode, "priority/text()");
    }
    
}
