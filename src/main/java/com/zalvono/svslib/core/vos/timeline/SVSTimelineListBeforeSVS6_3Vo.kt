/*
 * Wraps a nullable flat camera array, reusing the per-camera class from SVSTimelineListVo.
 */
package com.zalvono.svslib.core.vos.timeline

class SVSTimelineListBeforeSVS6_3Vo(
    val camera: Array<SVSTimelineListVo.SVSTimelineVo.SVSTimelineDataListVo>?
)
