package com.xm.ark.adcore.ad.data;

/**
 * The config of the high-ecpm positions, stored as the back end sends it.
 */
public class HighEcpmPositionConfigBean {
}
