/*
 * Wraps a nullable nested cameras array, the shape SVSTimelineVo uses, without the data wrapper.
 */
package com.zalvono.svslib.core.vos.timeline

class SVSTimelineListSVS6_3to7_2Vo(
    val cameras: Array<Array<SVSTimelineListVo.SVSTimelineVo.SVSTimelineDataListVo>>?
)
