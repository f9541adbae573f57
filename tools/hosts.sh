#!/usr/bin/env bash
# Points the app's placeholder server names at this machine, where the backend stand-in listens.
grep -q ' backend.example ' /etc/hosts || echo '127.0.0.1 backend.example api.example api.billapp.example api.billing.example collection-api.example complaints.example status-updates.example smshorizon.co.in' >> /etc/hosts
