// UiActionRunnable's kinds whose names no file in the build defines (ActivityToggleCoroutine, the zxing
// CameraInstance internal a(CameraInstance, boolean)); the built UiActionRunnable runs kind 1, the bunker offer.
// Its buttons there run MainActivity.requestVpnPermission, startCascade and NEON_SEND_LOGS in place of
// DialogActionListener(activity, 1/2) and CascadeExhaustedListener(blocked, activity), which no file defines.
            case 0: {
                MainActivity activity = (MainActivity)this.target;
                boolean enabled = flag;
                // The coroutine receives the negation of flag, so passing true requests false.
                r5.D_2.u(r5.D_2.a(r5.L_2.b), null, new ActivityToggleCoroutine(activity, !enabled, null), 3);
                return;
            }
            default:
                CameraInstance.a((CameraInstance)target, flag);
                return;
