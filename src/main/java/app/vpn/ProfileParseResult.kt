package app.vpn

/** What ProtocolUtils.parseSubmarineProfile gives: ProfileAccepted or Rejected. */
sealed interface ProfileParseResult
