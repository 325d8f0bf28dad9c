package com.calnofen.gestures.classifier;

parcelable Distribution;
