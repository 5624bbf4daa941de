/*
 * Empty base type for row models, with no fields or methods.
 */
package kd.taxc.bdtaxr.common.dto;

public class BaseRowModel {

}
