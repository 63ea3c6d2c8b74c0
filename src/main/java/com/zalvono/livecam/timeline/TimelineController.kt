package com.zalvono.livecam.timeline
