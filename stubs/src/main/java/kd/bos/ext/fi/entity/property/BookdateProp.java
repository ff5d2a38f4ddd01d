// Stand-in for the host platform (kd.bos.ext): the booking date property of a finance bill.
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.DateTimeProp;

public class BookdateProp extends DateTimeProp {
}
