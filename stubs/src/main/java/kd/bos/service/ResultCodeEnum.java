// Stand-in for the Kingdee Cosmic platform's ResultCodeEnum (kd.bos.service): result codes of a service call.
package kd.bos.service;

public enum ResultCodeEnum {
    SUCCESS
}
