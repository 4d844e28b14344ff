package com.talterel.nexora20.data.model

/**
 * Copies the eight editable fields. id, date, day name and updatedAt are dropped.
 */
fun PjpDay.toPjpDayRequest() = PjpDayRequest(
    placeToVisit = placeToVisit,
    fromPlace = fromPlace,
    toPlace = toPlace,
    businessActivity = businessActivity,
    particulars = particulars,
    travelKms = travelKms,
    nightStay = nightStay,
    dayType = dayType,
)

/**
 * Same mapping for an import item, so both sides of a conflict share one request shape.
 */
fun PjpBulkDayItem.toPjpDayRequest() = PjpDayRequest(
    placeToVisit = placeToVisit,
    fromPlace = fromPlace,
    toPlace = toPlace,
    businessActivity = businessActivity,
    particulars = particulars,
    travelKms = travelKms,
    nightStay = nightStay,
    dayType = dayType,
)
